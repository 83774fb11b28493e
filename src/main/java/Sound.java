import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Handles midi playing (or other sound resources).
class Sound extends Thread {

   private String bg="";
   private boolean mute=false;
   private long cnt=0;
   private Player p=null;
   private VolumeControl vc;
   private int vol=80;
   
   public Sound() {
      this.start();
   }
   
   
   /**
    * Stops and frees the previous player first, so only one player exists at a time. An empty
    * track or mute leaves nothing playing.
    */
   public synchronized void play(String track, boolean cont) {
      cnt=0;
      try { 
         // The track is stored before the checks, so unmuting later resumes it.
         if(cont) bg=track; //remember if continuous play is desired
         if(p!=null) {
            if(p.getState()==Player.STARTED) p.stop(); // Stop last track
            p.close();
            p=null;
            vc=null;          
         }
         if(track=="" || mute) return;
         p=Manager.createPlayer(track);
         p.realize();  
         vc=(VolumeControl)p.getControl("VolumeControl");
         if(vc!=null) vc.setLevel(vol); 
         if(cont) { // continuous playing
            // A loop count of -1 plays endlessly.
            p.setLoopCount(-1);  
         } else { // play it "once"
            cnt=10; // ten ticks of 100 ms, or the track's length, then the background track resumes
            long t=p.getDuration();
            if(t!=-1) cnt=t/100000+1;
            p.setLoopCount(1);
         }
         p.start();
      } catch (Exception e) {}
   }
   
   
   public void mute(boolean m) {
      mute=m;
      if(mute) {
         play("",false);
      } else {
         play(bg,true);
      }            
   }
   
   
   public int volume(int vol_) {
      try {
         vol+=vol_;
         if(vol>100) vol=100;
         if(vol<0) vol=0;
         if(vc==null) return -1;
         return vc.setLevel(vol);                                  
      } catch (Exception ex) {}
      return -1;           
   }
   
      
   /**
    * Every 100 ms it counts cnt down. At exactly 0 the remembered background track restarts.
    * Values below 0 keep falling and never trigger a restart.
    */
   public void run() {    // controls loops via thread
      while(true) {
        try  {  
         sleep(100);             
        } catch(InterruptedException ex) {}
        cnt=cnt-1;
        if(cnt==0) play(bg,true);  
      }                        
   }
}
