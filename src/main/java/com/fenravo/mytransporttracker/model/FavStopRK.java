/*
 * Mutable holder of five public fields, filled either by the five-argument constructor or, after
 * the empty constructor, by setEverything.
 */
package com.fenravo.mytransporttracker.model;

public class FavStopRK {

    public int Id;
    public String Name;
    public double X;
    public double Y;
    public String Code;

    public FavStopRK(int id, String name, double x, double y, String code) {
        this.Id = id;
        this.Name = name;
        this.X = x;
        this.Y = y;
        this.Code = code;
    }

    /**
     * Overwrites all five fields at once, taking its arguments in the same order as the
     * constructor.
     */
    public void setEverything(int id, String name, double x, double y, String code){
        this.Id = id;
        this.Name = name;
        this.X = x;
        this.Y = y;
        this.Code = code;
    }

    public FavStopRK() {
    }
}
