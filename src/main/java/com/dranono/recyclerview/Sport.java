package com.dranono.recyclerview;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * One run of the all-runs list, as the loaders of MainActivity build it: name is the distance,
 * description the duration and calories, price the date label, id the rows' userid.
 */
public class Sport {
    private String image;
    private String description;
    private String price;
    private String name;
    private String id;
    private ArrayList<LatLng> points;
    private LatLng initPos;
    private LatLng finalPos;

    public Sport(String image, String description, String price, String name, String id, ArrayList<LatLng> points,
            LatLng initPos, LatLng finalPos) {
        this.image = image;
        this.description = description;
        this.price = price;
        this.name = name;
        this.id = id;
        this.points = points;
        this.initPos = initPos;
        this.finalPos = finalPos;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
