/*
 * Plain bean with a public int c and String r, each with a getter and setter.
 */
package com.beltador.gamelib.model.bean;

public class RegionClient {
    public int c;
    public String r;

    public int getC() {
        return c;
    }

    public String getR() {
        return r;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setR(String r) {
        this.r = r;
    }
}
