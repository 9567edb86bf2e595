/*
 * A plain holder of four coordinates, each 0 until assigned.
 */
package com.valretix.core.bean;

/**
 * Touch-down and touch-up coordinates of a click.
 */
public class MotionEventWrapper {
    public float downX;
    public float downY;
    public float upX;
    public float upY;
}
