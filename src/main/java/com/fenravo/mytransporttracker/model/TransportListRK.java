package com.fenravo.mytransporttracker.model;

/**
 * One route of the server's route list, with public fields named as the server's JSON.
 */
public class TransportListRK {

    public int Id;
    public String Code;
    public String Name;

    public TransportListRK() {
    }
}
