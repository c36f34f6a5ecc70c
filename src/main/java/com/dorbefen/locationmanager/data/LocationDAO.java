/*
 * Contract for keeping recorded locations: persist a TSLocation or JSON, read all or the first,
 * lock and unlock records, and delete them singly, in bulk, by age in days or entirely. Records
 * can also be counted.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * Store of recorded locations.
 */
public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean persist(TSLocation location);
    String persist(JSONObject json);
    boolean unlock(LocationModel model);
    boolean unlock(List<LocationModel> models);
    boolean unlock();
    boolean destroy(LocationModel model);
    void destroyAll(List<LocationModel> models);
    void prune(int days);
    boolean clear();
    int count();
    void close();
}
