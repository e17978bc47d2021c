/*
 * Integer box built from a top-left corner, a width and a height, with edge accessors and a test
 * of whether another box's centre lies inside it.
 */
package com.example.twentyface_sdk_library.classes;

public class Rectangle {
    private int x;
    private int y;
    private int w;
    private int h;
    public Rectangle(int x_in, int y_in, int w_in, int h_in){
        x = x_in;
        y = y_in;
        w = w_in;
        h = h_in;
    }
    public int left(){
        return x;
    }
    public int top(){
        return y;
    }
    public int right(){
        return x+w;
    }
    public int bottom(){
        return y+h;
    }
    public int width(){
        return w;
    }
    public int height(){
        return h;
    }
    /**
     * Only rect's centre is tested, with edges inclusive. For example, rect (10,10,5,5) has centre
     * (12,12), because 2.5 is truncated to 2.
     */
    public boolean is_contained(Rectangle rect){
        int cx = rect.left() + (int)(rect.width()*0.5f);
        int cy = rect.top() + (int)(rect.height()*0.5f);
        return this.left() <= cx && cx <= this.right()
                && this.top() <= cy && cy <= this.bottom();
    }


};
