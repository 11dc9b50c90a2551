package com.stock.trackportfolios;

/**
 * A run as a row of the statistics list: its id (the rows' userid), its name, description,
 * duration and calories, as the row's click hands them to TrackListActivity.
 */
public class services {
    private String id;
    private String name;
    private String description;
    private String duration;
    private String calories;

    public services(String id, String name, String description, String duration, String calories) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.duration = duration;
        this.calories = calories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public String getCalories() {
        return calories;
    }
}
