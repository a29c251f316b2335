/*
 * Generic contract for a request parameter that hands back its value as type T.
 */
package com.pellarel.eco_popper.framework.serverapi.abs.params;

public interface BaseParam<T> {
    T getValue();
}
