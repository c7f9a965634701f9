// Stand-in for the ad SDK's MRAID bridge interface (not served): the calls the page makes.
package com.dravavo.bridge;

public interface MraidInterface {
    void close();

    void createCalendarEvent(String args);

    void expand();

    void expand(String args);

    String getCurrentAppOrientation();

    String getCurrentPosition();

    String getDefaultPosition();

    String getLocation();

    String getMaxSize();

    String getPlacementType();

    String getScreenSize();

    void onOrientationPropertiesChanged(String properties);

    void open(String args);

    void playVideo(String args);

    void storePicture(String args);

    boolean supports(String type);

    void unload();
}
