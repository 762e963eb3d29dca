// Stand-in for Android Maps Extensions' ClusteringSettings, written for this project: the real library
// needs Google Play services and a renderer. Keeps the settings; nothing is clustered.
package com.androidmapsextensions;

public class ClusteringSettings {
    private boolean enabled = true;
    private boolean addMarkersDynamically;
    private double clusterSize = 180.0;

    public ClusteringSettings enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAddMarkersDynamically() {
        return addMarkersDynamically;
    }

    public double getClusterSize() {
        return clusterSize;
    }
}
