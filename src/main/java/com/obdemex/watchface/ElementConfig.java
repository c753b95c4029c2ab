/*
 * Plain mutable holder of an element's settings, with public fields and no behavior. A new
 * instance holds zero in every number and null in every reference until a caller assigns them.
 */
package com.obdemex.watchface;

public class ElementConfig {
    //共通
    public int x;
    public int y;
    public int width;
    public int height;
    public WatchColor color;
    public WatchColor color2;
    public WatchColor color_dim;
    public String text;
    public String font;
    public String hide_text;
    public float opacity;
    public float skew_x;
    public float skew_y;
    public float rotation;

    //圆环进度条
    public float radius;
    public int angle_start;
    public int angle_end;
    public String ring_type;

    public int m_width;
    public int m_height;
    public float text_size;
    public int m_count;
    public int cond_value;
    public int show_every;
}
