package com.beltator.ramayanvideostories.utilities;

/**
 * Data Object Class that represents the data of a ZonCon App.
 */

public class ZonConApp {

    //Name of the App
    public String name;

    //URL of the Icon/Logo file of the App
    public String urlIcon;

    //URL from which the App file will be downloaded
    public String urlDownload;

    //Extra fields
    public String extra1, extra2;

}
