/*
 * Plain public-field holder that pairs an Id with two float values, X and Y.
 */
package com.fenravo.mytransporttracker.model;

public class TransportLatLng {

    public int Id;
    public float X;
    public float Y;

    public TransportLatLng() {
    }
}
