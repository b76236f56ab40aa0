/*
 * One recorded point: x, y and a touch state, all set by the only constructor.
 */
package com.almero.app.skypen_extend.component;

public class DrawDataPoint {
   public float x;
   public float y;
   public int touchState = -1;

   public DrawDataPoint(float x, float y, int touchState) {
      this.x = x;
      this.y = y;
      this.touchState = touchState;
   }
}
