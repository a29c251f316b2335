/*
 * Shows fishing areas as markers on a Mapbox map, with a weather forecast bar for the place the
 * camera points at. onCreateView builds the MapView and the forecast list, and initMap waits for
 * the map to be ready. In interactive mode, camera listeners then hide the forecast bar while the
 * camera moves and fetch a new forecast one second after it settles. Markers come from the local
 * database and, in interactive mode, also from the server. initMarkers adds them in a batch and
 * records each one in markersMap, which marker clicks and info windows read back. The builder
 * setters isInteractive and setCustomLocation must run before onMapReady, because it reads them
 * once. Lifecycle callbacks forward to the MapView and toggle isMapActive, which gates view
 * updates.
 */
package com.pellarel.eco_popper.ui.fragments.fishingArea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.caches.MapMarkerCache;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.EcoLocationManager;
import com.pellarel.eco_popper.framework.managers.LocManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishingSpots;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetForecast;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.framework.utils.MyAnimationUtils;
import com.pellarel.eco_popper.ui.activities.AddSpotActivity;
import com.pellarel.eco_popper.ui.activities.FishingAreaActivity;
import com.pellarel.eco_popper.ui.adapters.ForecastHeaderAdapter;
import com.pellarel.eco_popper.ui.adapters.ForecastListAdapter;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.monkeytechy.commonutils.DpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles marker clicks and supplies info windows for the map; onMapReady and
 * refreshMapsMarkerListener register this instance for both.
 */
public class MapBoxFragment extends BaseFragment implements   MapboxMap.OnMarkerClickListener,MapboxMap.InfoWindowAdapter
{
    /**
     * Duration in milliseconds for moveMapCamera when it is asked to animate; otherwise it uses 1
     * ms, which moves the camera almost at once.
     */
    private static final int MAP_ANIMATION_DURATION = 3000;
    /**
     * Zoom level at which handleTopBar shows the main info layout; handleTopBar truncates the
     * camera zoom to an int for the lower-bound test.
     */
    private double MINIMUM_MAP_ZOOM = 14;

    private MapView mapView;
    private MapboxMap myMap;
    /**
     * Maps each marker the map returned in initMarkers to its area, so clicks and info windows can
     * find the area again. Lookups rely on Marker equality against the marker the map hands back.
     */
    private HashMap<Marker, FishingArea> markersMap;
    private ForecastListAdapter listAdapter;
    private ForecastHeaderAdapter headerAdapter;
    private LatLng customLocation;
    private List<Pair> markersFishingAreaPairList;
    /**
     * Result of the last server marker fetch, with the local areas appended to the same list;
     * initAllMarkers reuses it when afterApiSearch is set and no server call is forced.
     */
    private List<FishingArea> lastSearchMarkers;
    /**
     * Cleared by every camera move and set by actionFlag one second after the camera goes idle;
     * actionUpdate reads it to decide between fetching a forecast and hiding the bar.
     */
    private boolean shouldUpdateForecast = false;
    /**
     * Chosen by the caller through isInteractive(boolean); onMapReady reads it once to decide
     * whether to wire the camera listeners and server markers.
     */
    private boolean isInteractive = true;
    /**
     * True only while the map is ready and the fragment is not paused; writeTextOnDrawable and
     * updateTopBar do nothing while it is false.
     */
    private boolean isMapActive;
    private boolean isForecastExpanded = false;
    /**
     * Lets the camera-move listener ignore the first move event it receives.
     */
    boolean isFirst = true;
    /**
     * Set after the first successful server fetch, so later non-forced calls to initAllMarkers use
     * lastSearchMarkers instead of calling the server.
     */
    private boolean afterApiSearch = false;
    /**
     * Set by setCustomLocation so that onMapReady aims at customLocation instead of the last known
     * position.
     */
    private boolean redirectToCustomLocation = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map_box, container, false);

        mapView = (MapView) view.findViewById(R.id.map_box_view);
        // The MapView must receive onCreate with the saved state before getMapAsync is called in
        // initMap.
        mapView.onCreate(savedInstanceState);
        // Created before initMap, because the marker code that runs once the map is ready writes
        // into it.
        markersMap = new HashMap<>();

        initMap(view);
        initUi(view);

        // Creates listAdapter and headerAdapter; later forecast responses update these adapters
        // only when they are non-null.
        initForecastUi(view, inflater);

        return view;
    }

    /**
     * Asks for the map asynchronously; all map setup happens in onMapReady, which may run after
     * onResume has already been called.
     */
    private void initMap(View fragmentView)
    {
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(MapboxMap mapboxMap)
            {
                // Set here as well as in onResume, because onResume leaves the flag false when it
                // runs before the map is ready.
                isMapActive = true;
                myMap = mapboxMap;

                // First camera move: go to the last known position, or to customLocation once
                // setCustomLocation has been called, at zoom 6 over one second. Both branches
                // below then call moveMapCamera at zoom 15.
                if (!redirectToCustomLocation && LocManager.getInstance().isLocationEnabled())
                {
                    Log.d("wowMap", "lat: " + LocManager.getInstance().getMyLastPosition().getLatitude());
                    Log.d("wowMap", "lng: " + LocManager.getInstance().getMyLastPosition().getLongitude());

                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(LocManager.getInstance().getMyLastPosition().getLatitude(), LocManager.getInstance().getMyLastPosition().getLongitude()))
                                    .zoom(6)
                                    .tilt(20)
                                    .build()), 1000);
                }

                else if (redirectToCustomLocation && customLocation != null)
                {
                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(customLocation.getLatitude(), customLocation.getLongitude()))
                                    .zoom(6)
                                    .tilt(20)
                                    .build()), 1000);
                }

                Log.d("wowMap", "isInteractive: " + isInteractive);

                if (isInteractive && isMapActive)
                {
                    // Runs one second after each camera idle. At that point shouldUpdateForecast
                    // is true only if actionFlag ran and no camera move has cleared the flag
                    // since.
                    final Runnable actionUpdate = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (shouldUpdateForecast)
                                updateForecastByLocation(null);
                            else
                                hideForecastBar(fragmentView);
                        }
                    };

                    // Posted together with actionUpdate and with the same delay. Because the same
                    // handler runs it first, it sets the flag just before actionUpdate reads it.
                    final Runnable actionFlag = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            shouldUpdateForecast = true;
                        }
                    };

                    // No-argument Handler, bound to the looper of the thread that runs onMapReady;
                    // it delays both actions above.
                    final Handler updateHandler = new Handler();


                    mapboxMap.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener()
                    {
                        @Override
                        public void onCameraMove()
                        {
                            // Only the first move event returns early here, so it neither clears
                            // the flag nor hides the bar.
                            if (isFirst)
                            {
                                isFirst = false;
                                return;
                            }

                            Log.d("wowMap", "setOnCameraMoveListener START");
                            // Clearing the flag means any actionUpdate that is still pending will
                            // hide the bar instead of fetching a forecast.
                            shouldUpdateForecast = false;
                            hideForecastBar(fragmentView);

                            if (mapboxMap.getCameraPosition().zoom >= 6)
                            {
                                Log.d("wowMap", "addOnCameraMoveCancelListener");
                                return;
                            }
                        }
                    });

                    // Trace: an idle event at t=0 posts both actions for t=1000. A move at t=500
                    // clears the flag, and an idle event at t=700 removes only the pending
                    // actionFlag and posts a new pair for t=1700. The first actionUpdate still
                    // runs at t=1000, finds the flag false and hides the bar. At t=1700 the flag
                    // is set and the forecast is fetched.
                    mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener()
                    {
                        @Override
                        public void onCameraIdle()
                        {
                            updateHandler.removeCallbacks(actionFlag);
                            updateHandler.postDelayed(actionFlag, 1000);
                            updateHandler.postDelayed(actionUpdate, 1000);

                            // handleTopBar reads the camera zoom from myMap, so it runs only while
                            // myMap is set.
                            if (myMap != null)
                                handleTopBar(fragmentView);
                        }
                    });

                    myMap.setOnMarkerClickListener(MapBoxFragment.this);
                    myMap.setInfoWindowAdapter(MapBoxFragment.this);

                    myMap.addOnCameraMoveCancelListener(new MapboxMap.OnCameraMoveCanceledListener()
                    {
                        @Override
                        public void onCameraMoveCanceled()
                        {
                            Log.d("wowMap", "addOnCameraMoveCancelListener zoom: " + mapboxMap.getCameraPosition().zoom);
                        }
                    });

                    // A long press starts AddSpotActivity with the pressed coordinates.
                    myMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener()
                    {
                        @Override
                        public void onMapLongClick(@NonNull LatLng point)
                        {
                            AddSpotActivity.startWithLatLng(getActivity(), point);
                        }
                    });

                    // Jumps to the last known position at zoom 15, using the 1 ms duration.
                    moveMapCamera(LocManager.getInstance().getMyLastPosition(), false);

                    // A null argument makes updateForecastByLocation use the current camera
                    // target.
                    updateForecastByLocation(null);
                    // Without animation. If no current position is known, this also fetches a
                    // forecast once a location is found.
                    redirectToMyLocation(false);
                    // true selects the server path in initAllMarkers, so server spots are added to
                    // the local areas.
                    initAllMarkers(true, false);
                }
                else
                {
                    // Non-interactive mode hides the forecast header, centres on customLocation
                    // and shows only the areas stored in the local database.
                    LinearLayout topInfoLayout = (LinearLayout) getView().findViewById(R.id.mapFragTopInfoLayout);
                    topInfoLayout.setVisibility(View.GONE);
                    moveMapCamera(getCustomLocation(), false);
                    initAllMarkers(false, false);
                }
            }
        });
    }

    /**
     * Clears each listener, then registers this fragment again. Called after server markers are
     * added. It does nothing before the map is ready.
     */
    public void refreshMapsMarkerListener()
    {
        if (myMap != null)
        {
            myMap.setOnMarkerClickListener(null);
            myMap.setOnMarkerClickListener(MapBoxFragment.this);

            myMap.setInfoWindowAdapter(null);
            myMap.setInfoWindowAdapter(MapBoxFragment.this);
        }
    }

    /**
     * Shows the main info layout at zoom 14 or more and fades it out below that. Example: a zoom
     * of 13.9 truncates to 13 < 14, so a visible layout fades out; at 14.0 a GONE layout fades in.
     */
    private void handleTopBar(View fragmentView)
    {
        // Falls back to the fragment's current view when no view is passed.
        View maintopLayout = fragmentView != null ? fragmentView : getView();

        LinearLayout mainInfoLayout = (LinearLayout) maintopLayout.findViewById(R.id.mapFragMainInfoLayout);
        Log.d("wowMap", "map zoom - " + (int) myMap.getCameraPosition().zoom );
        if ((int) myMap.getCameraPosition().zoom < MINIMUM_MAP_ZOOM && mainInfoLayout.getVisibility() == View.VISIBLE)
        {
            MyAnimationUtils.fadeOut(mainInfoLayout);
        }

        else if (myMap.getCameraPosition().zoom >= MINIMUM_MAP_ZOOM && mainInfoLayout.getVisibility() == View.GONE)
        {
            MyAnimationUtils.fadeIn(mainInfoLayout);
            // Later calls test the visibility, so leaving it VISIBLE here lets the next zoom-out
            // fade the layout out again.
            mainInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initUi(View view)
    {
        FrameLayout isConnectedLayout = (FrameLayout) view.findViewById(R.id.mapFragIsConnectedLayout);

        // The connection indicator is shown only while UserManager reports a connected popper.
        if (UserManager.getInstance().isPopperConnected())
            isConnectedLayout.setVisibility(View.VISIBLE);
        else
            isConnectedLayout.setVisibility(View.GONE);

        view.findViewById(R.id.mapFragMyLocation).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Inside FishingAreaActivity the location button centres on that activity's
                // fishing area; elsewhere it goes to the user's position.
                if (getActivity() instanceof FishingAreaActivity)
                {
                    LatLng latLng = ((FishingAreaActivity) getActivity()).getFishingArea().getLatLng();
                    moveMapCamera(latLng, true);
                }
                else
                {
                    redirectToMyLocation(true);
                }
            }
        });
    }

    /**
     * shouldReduceMarkers false shows only the local database areas. Otherwise the last server
     * result is reused when afterApiSearch is set and no call is forced. In every other case the
     * server is asked again.
     */
    public void initAllMarkers(final boolean shouldReduceMarkers, boolean shouldForceServerCall)
    {
        Log.d("wowMap", "initAllMarkers");
        // Created on the calling thread; initMarkers posts its work to this handler.
        final Handler handler = new Handler();

        // Read on every call, including calls that end up reusing lastSearchMarkers.
        final List<FishingArea> myFishingAreas = FishingArea.getFishingAreaFromDb();

        if (!shouldReduceMarkers)
        {
            initMarkers(myFishingAreas, handler, false);
        }
        else
        {
            if (afterApiSearch && !shouldForceServerCall)
            {
                initMarkers(lastSearchMarkers, handler, false);
            }
            else
            {
                Log.d("wowMap", "initAllMarkers with server call");
                new ApiGetFishingSpots(getActivity()).request(new TAction<List<FishingArea>>()
                        {
                            @Override
                            public Boolean execute(List<FishingArea> fishingSpots)
                            {
                                // lastSearchMarkers refers to the same list as fishingSpots, so
                                // the addAll below also adds the local areas to the cached result.
                                MapBoxFragment.this.lastSearchMarkers = fishingSpots;
                                fishingSpots.addAll(myFishingAreas);

                                initMarkers(fishingSpots, handler, false);

                                // Set only after a successful response. After a failure, the next
                                // call tries the server again.
                                afterApiSearch = true;

                                refreshMapsMarkerListener();
                                return null;
                            }
                        }
                        , new Action()
                        {
                            @Override
                            public void execute()
                            {

                            }
                        });
            }
        }
    }

    /**
     * When keepExistingMarkers is false, the map and markersMap are cleared first. Markers are
     * built on the handler's thread.
     */
    public void initMarkers(final List<FishingArea> fishingAreas, final Handler handler, final boolean keepExistingMarkers)
    {
        Log.d("wowMap", "initMarkers");

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // If the map is not ready or the fragment is detached, the list is dropped and the
                // map is left unchanged.
                if (myMap != null && getActivity() != null)
                {
                    IconFactory iconFactory = IconFactory.getInstance(getActivity());

                    Icon icon = iconFactory.fromResource(R.drawable.location_pin);
                    Icon strikeIcon = iconFactory.fromResource(R.drawable.strike);

                    // Clearing both together keeps the map's markers and markersMap in step.
                    if (!keepExistingMarkers)
                    {
                        myMap.clear();
                        markersMap.clear();
                    }

                    // Counts the areas that received marker options; the log lines use it as a
                    // marker id.
                    long markerId = 0;

                    // Collected here so that all markers are added in one addMarkers call.
                    List<MarkerOptions> markersToAdd = new ArrayList<>();
                    // The area of each entry of markersToAdd, in the same order.
                    List<FishingArea> areasToAdd = new ArrayList<>();

                    for (FishingArea fishingArea : fishingAreas)
                    {
                        if (fishingArea != null)
                        {
                            MarkerOptions markerOptions = null;

                            // Areas with no type get the location pin. Only these are added one at
                            // a time when keepExistingMarkers is true; SENSOR and STRIKE areas
                            // always go into the batch. Areas with any other type get no marker.
                            if (fishingArea.getAreaType() == null)
                            {
                                markerOptions = new MarkerOptions()
                                        .position(new LatLng(fishingArea.getLatLng().getLatitude(), fishingArea.getLatLng().getLongitude()))
                                        .icon(icon);

                                if (keepExistingMarkers)
                                {
                                    // Keyed by the marker the map returns, with the id it gave.
                                    markersMap.put(myMap.addMarker(markerOptions), fishingArea);
                                }
                                else
                                {
                                    markersToAdd.add(markerOptions);
                                    areasToAdd.add(fishingArea);
                                }
                                Log.d("wowMarker2", "null marker: " + markerId);
                            }

                            else if (fishingArea.getAreaType().equals("SENSOR"))
                            {
                                // The formatted water temperature is both the marker's label and
                                // the cache key. Two sensors with the same formatted text share
                                // one icon, and a new bitmap is drawn only on a cache miss.
                                String currText = Forecast.getDoubleTempFromCelsius(String.valueOf(fishingArea.getWaterTempCelsius()));

                                Icon mapIcon = MapMarkerCache.getInstance().retrieveBitmapFromCache(currText);

                                if (mapIcon == null)
                                {
                                    Log.d("wowMarker", "currText: " + currText);
                                    Bitmap bitmapToDraw = writeTextOnDrawable(R.drawable.circle, currText);

                                    if (bitmapToDraw != null)
                                        mapIcon = iconFactory.fromBitmap(bitmapToDraw);

                                    MapMarkerCache.getInstance().saveBitmapToCache(currText, mapIcon);

                                    Log.d("wowMarker1", MapMarkerCache.getInstance().getCacheCount() + "");
                                }


                                // Sensor markers show the drawn temperature badge as their icon.
                                markerOptions = new MarkerOptions()
                                        .position(new LatLng(fishingArea.getLatLng().getLatitude(), fishingArea.getLatLng().getLongitude()))
                                        .icon(mapIcon);

                                markersToAdd.add(markerOptions);
                                areasToAdd.add(fishingArea);

                                Log.d("wowMarker", "sensor marker: " + markerId);
                            }

                            else if (fishingArea.getAreaType().equals("STRIKE"))
                            {
                                markerOptions = new MarkerOptions()
                                        .position(new LatLng(fishingArea.getLatLng().getLatitude(), fishingArea.getLatLng().getLongitude()))
                                        .icon(strikeIcon);

                                markersToAdd.add(markerOptions);
                                areasToAdd.add(fishingArea);

                                Log.d("wowMarker2", "strike marker: " + markerId);
                            }

                            // Only the three handled kinds produce options, so other area types do
                            // not advance the counter.
                            if (markerOptions != null)
                            {
                                markerId++;
                            }
                        }
                    }

                    // One batch call for every marker collected above. Each area is keyed by the
                    // marker the map returns, which carries the id the map gave it.
                    List<Marker> addedMarkers = myMap.addMarkers(markersToAdd);
                    // Pairs markers with areas by index, so areasToAdd must stay in the same order
                    // and size as markersToAdd.
                    for (int i = 0; i < addedMarkers.size(); i++)
                    {
                        markersMap.put(addedMarkers.get(i), areasToAdd.get(i));
                    }
                }
            }
        });
    }

    /**
     * Draws the temperature icon and a text label onto a copy of the given drawable. Returns null
     * when the fragment has no view or the map is inactive.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text)
    {
        Bitmap bm = null;

        if (getView() != null && isMapActive)
        {

            // Both decoded bitmaps are copied as mutable ARGB_8888, because a Canvas can only draw
            // into a mutable bitmap.
            bm = BitmapFactory.decodeResource(getResources(), drawableId)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Bitmap tempIcon = BitmapFactory.decodeResource(getResources(), R.drawable.temp)
                    .copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(bm);

            // temperature icon
            int xPos = convertToPixels(getActivity(), 13);
            int yPos = convertToPixels(getActivity(), 10);

            canvas.drawBitmap(tempIcon, xPos, yPos, null);

            // temp text
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Nunito-Regular.ttf");

            Paint paint = new Paint();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTypeface(tf);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text starts at 8 dp. Example: on a 100 px wide canvas, a 97 px label meets the
            // test 97 >= 96, so it is redrawn at 7 dp.
            paint.setTextSize(convertToPixels(getActivity(), 8));

            Rect textRect = new Rect();
            paint.getTextBounds(text, 0, text.length(), textRect);

            Log.d("wowMap", "text on marker: " + text);

            // If the text is bigger than the canvas , reduce the font size
            if (textRect.width() >= (canvas.getWidth() - 4))     // the padding on either sides is considered as 4, so as to appropriately fit in the text
                paint.setTextSize(convertToPixels(getActivity(), 7));        // Scaling needs to be used for different dpi's

            // With CENTER alignment, the x of half the canvas width centres the text, and the
            // baseline sits 38 dp from the top.
            int textYPos = convertToPixels(getActivity(), 38);

            canvas.drawText(text, canvas.getWidth() / 2, textYPos, paint);
        }

        return bm;
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 13 dp at density 1.5
     * gives 19.5 + 0.5 = 20 px; at density 2.0 it gives 26.5, which truncates to 26.
     */
    public static int convertToPixels(Context context, int dp)
    {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        return (int) ((dp * conversionScale) + 0.5f);

    }

    /**
     * Uses LocManager's current position when there is one, and then only moves the camera.
     * Otherwise it tries EcoLocationManager's location, then an asynchronous LocManager request.
     * In those two cases it also fetches the forecast for the location found.
     */
    private void redirectToMyLocation(boolean shouldAnimate)
    {
        Log.d("wowMap", "redirectToMyLocation");
        if (LocManager.getInstance().getMyCurrentPosition() == null)
        {
            Location locationFound = EcoLocationManager.getInstance().getLocation(getActivity());
            if (locationFound != null)
            {
                LatLng customLocation = new LatLng(locationFound.getLatitude(), locationFound.getLongitude());
                Log.d("wow", "customLocation found - lat - " + customLocation.getLatitude());
                moveMapCamera(customLocation, shouldAnimate);
                updateForecastByLocation(customLocation);
            }
            else
            {
                // The callback may arrive later; updateForecastByLocation returns early if the
                // fragment is detached by then.
                LocManager.getInstance().getCurrentLatLng(getActivity(), new TAction<LatLng>()
                {
                    @Override
                    public Boolean execute(LatLng latLng)
                    {
                        Log.d("wow", "customLocation found - lat - " + latLng.getLatitude());
                        moveMapCamera(latLng, shouldAnimate);
                        updateForecastByLocation(latLng);
                        return null;
                    }
                });
            }
        }
        else
        {
            moveMapCamera(LocManager.getInstance().getMyCurrentPosition(), shouldAnimate);
        }
    }

    /**
     * Precondition: onMapReady must have set myMap, because it is used without a check. Zoom 15 is
     * above MINIMUM_MAP_ZOOM, so the next idle event shows the main info layout.
     */
    public void moveMapCamera(LatLng customLocation, boolean shouldAnimate)
    {
        CameraPosition position = new CameraPosition.Builder()
                .target(customLocation)
                .zoom(15)
                .bearing(5)
                .tilt(20)
                .build();

        myMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), shouldAnimate ? MAP_ANIMATION_DURATION : 1);
    }

    /**
     * Puts the hourly header RecyclerView at the top of the daily ListView, filled from the stored
     * forecast when one exists, and wires the expand and collapse toggle.
     */
    private void initForecastUi(View view, LayoutInflater inflater)
    {
        final LinearLayout topInfoLayout = (LinearLayout) view.findViewById(R.id.mapFragTopInfoLayout);
        final LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.mapFragBottomInfoLayout);

        // The header is inflated without a parent because the ListView takes it as a header view
        // below.
        View headerView = inflater.inflate(R.layout.forecast_header, null);
        RecyclerView headerList = (RecyclerView) headerView.findViewById(R.id.forecastFragHeader);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        headerList.setItemAnimator(new DefaultItemAnimator());
        headerList.setLayoutManager(mLayoutManager);

        Forecast forecast = UserManager.getInstance().getForecastIfExist();
        if (forecast != null)
        {
            Log.d("wowMap", "loading last forecast");
            headerAdapter = new ForecastHeaderAdapter(getContext(), forecast.getHourly());
        }
        else
        {
            headerAdapter = new ForecastHeaderAdapter(getContext(), null);
        }

        headerList.setAdapter(headerAdapter);

        ListView listView = (ListView) view.findViewById(R.id.mapFragListView);

        if (forecast != null)
        {
            // Today is left out, as in the updates from the server.
            listAdapter = new ForecastListAdapter(getContext(), forecast.getDaily().subList(1, forecast.getDaily().size()));
        }
        else
        {
            listAdapter = new ForecastListAdapter(getContext(), null);
        }

        // addHeaderView is called before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(listAdapter);

        // Each click flips isForecastExpanded and animates the bottom layout over 250 ms, to a
        // height of 405 dp or down to 0. The analytics event is logged only on collapse.
        topInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isForecastExpanded)
                {
                    AnalyticsManager.getInstance().logEvent("eco_screen_spotsmap_weatherforecast");

                    MyAnimationUtils.collapse(bottomLayout, 250, 0);
                    isForecastExpanded = !isForecastExpanded;
                }
                else
                {
                    MyAnimationUtils.expand(bottomLayout, 250, DpUtils.getPixelsFromDP(getContext(), 405));
                    isForecastExpanded = !isForecastExpanded;
                }
            }
        });
    }

    /**
     * Fetches the forecast for the given point, or for the camera target when the argument is
     * null. The response is applied on the handler's thread, and only while the fragment still has
     * a view.
     */
    private void updateForecastByLocation(LatLng customLocation)
    {
        Log.d("wowMap", "updateForecastByLocation START");
        // A post or a location fix can come after the map was left, with no activity to ask with.
        if (getActivity() == null)
            return;
        // Bound to the calling thread, so the response callback posts its view updates back to
        // that thread.
        final Handler handler = new Handler();

        final LatLng location;

        if (customLocation != null)
            location = new LatLng(customLocation.getLatitude(), customLocation.getLongitude());
        else
        {
            // The null case reads myMap, so it needs a ready map.
            location = new LatLng(myMap.getCameraPosition().target.getLatitude(), myMap.getCameraPosition().target.getLongitude());

            Log.d("wowMap", "updateForecastByLocation LATLNG - " + myMap.getCameraPosition().target.getLatitude() + "," + myMap.getCameraPosition().target.getLongitude());
        }

        new ApiGetForecast(getActivity()).request(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), new TAction<Forecast>()
        {
            @Override
            public Boolean execute(final Forecast forecast)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The response can arrive after the view is destroyed; in that case it is
                        // dropped.
                        if (getView() != null)
                        {
                            Log.d("wow", "updateForecastByLocation DONE");
                            // A null argument makes showForecastBar use getView().
                            showForecastBar(null);
                            updateTopBar(forecast);

                            if (listAdapter != null)
                                listAdapter.updateList(forecast.getDaily().subList(1, forecast.getDaily().size()));

                            if (headerAdapter != null)
                                headerAdapter.updateList(forecast.getHourly());
                        }
                    }
                });
                return null;
            }
        }, new Action()
        {
            // The failure callback does nothing, so the bar keeps its last state.
            @Override
            public void execute()
            {

            }
        });
    }

    /**
     * Acts only when the top forecast layout is visible. It hides the top and bottom parts and
     * dims the main layout to 0.6 alpha; showForecastBar restores alpha 1.0.
     */
    private void hideForecastBar(View fragView)
    {
        if (fragView != null)
        {
            RelativeLayout topForecastLayout = (RelativeLayout) fragView.findViewById(R.id.mapFragForecastTopLayout);

            if (topForecastLayout.getVisibility() == View.VISIBLE)
            {
                Log.d("wowMap", "hide Forecast Bar");
                LinearLayout forecastMainTopLayout = (LinearLayout) fragView.findViewById(R.id.mapFragForecastMainTopLayout);
                RelativeLayout bottomForecastLayout = (RelativeLayout) fragView.findViewById(R.id.mapFragForecastBottomLayout);

                topForecastLayout.setVisibility(View.GONE);

                forecastMainTopLayout.setAlpha(0.6f);
                bottomForecastLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reverses hideForecastBar: both parts become visible and the main layout is fully opaque.
     */
    private void showForecastBar(View fragView)
    {
        if (fragView == null)
            fragView = getView();

        if (fragView != null)
        {
            Log.d("wowMap", "show Forecast Bar");
            LinearLayout forecastMainTopLayout =
                    (LinearLayout) fragView.findViewById(R.id.mapFragForecastMainTopLayout);

            RelativeLayout topForecastLayout = (RelativeLayout) fragView.findViewById(R.id.mapFragForecastTopLayout);

            RelativeLayout bottomForecastLayout = (RelativeLayout) fragView.findViewById(R.id.mapFragForecastBottomLayout);

            if (topForecastLayout != null)
            {
                topForecastLayout.setVisibility(View.VISIBLE);
                bottomForecastLayout.setVisibility(View.VISIBLE);
                forecastMainTopLayout.setAlpha(1.0f);
            }
        }
    }

    private void updateTopBar(Forecast forecast)
    {
        // Skips updates while paused: isMapActive is cleared in onPause and set again in onMapReady
        // or, once the map is ready, in onResume.
        if (getView() != null && isMapActive)
        {
            TextView currTempTextView = (TextView) getView().findViewById(R.id.mapFragTemp);
            TextView feelLikeTempTextView = (TextView) getView().findViewById(R.id.mapFragIconFeelLikeTemp);
            ImageView currIconImageView = (ImageView) getView().findViewById(R.id.mapFragIcon);
            TextView currIconTitleTextView = (TextView) getView().findViewById(R.id.mapFragIconTitle);
            TextView windTextView = (TextView) getView().findViewById(R.id.mapFragWindParam);

            // Forecast temperatures are passed through getTempFromFahrenheit before display.
            currTempTextView.setText(Forecast.getTempFromFahrenheit(forecast.getCurrentTemp()));
            feelLikeTempTextView.setText("feels like " + Forecast.getTempFromFahrenheit(forecast.getFeelLikeTemp()));
            ImageLoaderUtils.loadPicture(Forecast.getIconFor(forecast.getCurrentIcon()), currIconImageView);
            currIconTitleTextView.setText(forecast.getCurrentIcon());
            // The wind line joins the direction from getWindBearing with the final wind parameter.
            windTextView.setText(Forecast.getWindBearing(forecast.getWindBearing()) + " " + forecast.getFinalWindParam());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The MapView keeps its own state in the same bundle that onCreateView later passes back
        // to mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Stays false when the map is not ready yet; onMapReady then sets it.
        isMapActive = myMap != null;
        mapView.onResume();
        Log.d("wowMap", "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("wowMap", "onStart");
        mapView.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("wowMap", "onPause");

        // Cleared before the MapView pauses, so forecast callbacks and marker drawing skip their
        // view updates while the fragment is paused.
        isMapActive = false;
        mapView.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The MapView is destroyed together with the view; a new view builds a new MapView in
        // onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        Log.d("wowMap", "onLowMemory");
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Builder-style setter that returns this for chaining; it has an effect only if called before
     * onMapReady.
     */
    public MapBoxFragment isInteractive(boolean isInteractive)
    {
        this.isInteractive = isInteractive;

        return this;
    }

    /**
     * Also sets redirectToCustomLocation, so onMapReady aims at this point instead of the last
     * known position.
     */
    public MapBoxFragment setCustomLocation(LatLng customLocation)
    {
        this.customLocation = customLocation;
        redirectToCustomLocation = true;
        return this;
    }

    public LatLng getCustomLocation()
    {
        return customLocation;
    }

    /**
     * Returning true consumes the click. Areas with no type open FishingAreaActivity; SENSOR areas
     * return false so the map opens the window from getInfoWindow. Unknown markers and other types
     * also return false.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker)
    {

        FishingArea fishingArea = markersMap.get(marker);

        if (fishingArea != null)
        {
            if (fishingArea.getAreaType() == null)
            {
                FishingAreaActivity.startWithFishingArea(getActivity(), fishingArea);
                return true;
            }
            else if (fishingArea.getAreaType().equals("SENSOR"))
            {
                return false; // let map handle opening info window
            }
        }

        return false;
    }

    /**
     * Inflates a window only for SENSOR areas, filled with the water temperature and the salinity
     * in ppt. Any other marker gets null.
     */
    @Nullable
    @Override
    public View getInfoWindow(@NonNull Marker marker)
    {
        View infoWindow = null;

        Log.d("wowMarkerzzz", "markerOnPush: " + marker.getId());

        FishingArea area = markersMap.get(marker);
        if (area != null)
        {
            if (area.getAreaType().equals("SENSOR"))
            {
                infoWindow = getActivity().getLayoutInflater().inflate(R.layout.sensor_marker_window, null);

                TextView tempTextView = (TextView) infoWindow.findViewById(R.id.sensorMarkerWindowTemp);
                TextView saltTextView = (TextView) infoWindow.findViewById(R.id.sensorMarkerWindowWater);

                tempTextView.setText(Forecast.getDoubleTempFromCelsius(String.valueOf(area.getWaterTempCelsius())));
                saltTextView.setText(area.getParsedWaterSalinity() + " ppt ");
            }
        }

        return infoWindow;
    }
}
