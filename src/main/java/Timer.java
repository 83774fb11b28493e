/**
 * Calls the canvas's timer() about every 300 ms in an endless loop, skipping the call while canvas
 * is null.
 */
class Timer extends Thread {
   ColorsCanvas canvas;

   Timer(ColorsCanvas canvas) {
      this.canvas=canvas;
   }
 
   public void run() {
      while(true) {
         try {
            sleep(300);
         } catch (Exception ex) {}
         if(this.canvas!=null) canvas.timer();
      }
   }   
}
