// Stand-in for Android Maps Extensions' ClusteringSettings, written for this project: the real library
// needs Google Play services and a renderer. Nothing is clustered, so the settings are not kept.
package com.androidmapsextensions;

public class ClusteringSettings {

    public ClusteringSettings enabled(boolean enabled) {
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        return this;
    }
}
