package com.pellarel.eco_popper.framework.serverapi.abs.params;

import java.util.ArrayList;
import java.util.List;

/**
 * Form fields of a request; an array is sent as repeated "name[]" fields.
 */
public class ParamBuilder {

    private List<String> names = new ArrayList<>();
    private List<BaseParam> params = new ArrayList<>();

    public ParamBuilder addText(String name, final String value) {
        return add(name, new BaseParam<String>() {
            @Override
            public String getValue() {
                return value;
            }
        });
    }

    public ParamBuilder addDouble(String name, final double value) {
        return add(name, new BaseParam<Double>() {
            @Override
            public Double getValue() {
                return value;
            }
        });
    }

    public ParamBuilder addArray(String name, List<String> values) {
        for (String value : values) {
            addText(name + "[]", value);
        }
        return this;
    }

    private ParamBuilder add(String name, BaseParam param) {
        names.add(name);
        params.add(param);
        return this;
    }

    public List<String> getNames() {
        return names;
    }

    public List<BaseParam> getParams() {
        return params;
    }
}
