// Stand-in for Android Maps Extensions' Circle, written for this project: the real library needs Google
// Play services and a renderer. The app adds no circles; it only removes what the map lists.
package com.androidmapsextensions;

public class Circle {
    private final GoogleMap map;

    Circle(GoogleMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeCircle(this);
    }
}
