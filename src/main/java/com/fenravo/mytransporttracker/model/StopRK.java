/*
 * Mutable holder of five public fields that has only the implicit empty constructor.
 */
package com.fenravo.mytransporttracker.model;

public class StopRK {

    public int Id;
    public String Code;
    public String Name;
    public double X;
    public double Y;

}
