/*
 * Loads a table of keyed texts from a resource and draws text with a bitmap font in menus,
 * dialogs, a message box, a full-screen message and an about screen. The host canvas is expected
 * to call Screen from its paint and pass key presses to menuCommand. menuOn, menuOff, dialogBox,
 * msgBox and msgScreen only set the screen field and request a repaint. The screen field decides
 * both what Screen draws and how menuCommand reads keys. msgBox and msgScreen fill msg through
 * createBuffer before menuCommand pages through it with muil and bnm.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class Lang {

   // Texts are read from the resource named by the "dBs-Lang-Data" property.
   // Each entry has the form $key=text and ends with ';'.

   private int sw, sh;
   private MIDlet mid; 
   private Canvas can;  
   /**
    * Id[i] and Text[i] form one entry. The parser never fills the last slot, so it keeps "#error",
    * and get uses that slot as its not-found stop.
    */
   private String Text[],Id[];
   /**
    * Starts at 1 so the arrays hold one slot more than there are ';' bytes. It is set to 0 when
    * loading fails, which makes get return keys unchanged.
    */
   private int count=1; 

   private String[] msg;
   /**
    * bnt is the text colour, bnm the number of msg lines shown per page, and muil the index of the
    * first shown line.
    */
   private int bnt,bnm,muil;   
   
   /**
    * Glyph order of font.png. Index 35 is the space, whose width is used for characters not listed
    * here.
    */
   static final String fonts=
                   "A\u00C1BCDE\u00C9FGHI\u00CDJKLMNO\u00D3\u00D6_PQRSTU\u00DA\u00DC'VWXYZ "+
                   "a\u00E1bcde\u00E9fghi\u00EDjklmno\u00F3\u00F6~pqrstu\u00FA\u00FC^vwxyz"+
                   "!?-\u00DF\u00C4\u00E4\u00EB\u00CB:@,;.><1234567890#*\")(/%+";
   /**
    * Pixel width of the glyph at the same index in fonts; drawing adds a 1-pixel gap after each
    * glyph.
    */
   static final int fs[]={6,6,6,6,5,5,5,5,
                          6,5,4,4,5,6,5,6,
                          6,6,6,6,6,5,6,6,
                          6,6,6,6,6,6,6,6,
                          6,6,6,4,6,6,5,6,
                          5,5,5,4,5,5,2,2,
                          4,5,2,6,5,5,5,5,
                          5,5,5,5,5,4,5,5,
                          5,5,6,6,6,5,4,2,
                          5,4,6,6,6,5,5,2,
                          6,2,2,2,6,6,5,5,
                          5,5,5,5,5,5,5,5,
                          6,5,5,3,3,5,6,5};
   Image font, mtop,mbot,mmid,logo;

   public int menuSel[];
   /**
    * menu[i] holds the option keys of row i, and menuSel[i] is the chosen option of that row.
    */
   private String menu[][];  
   private int menuit=0;
   private String dialog[];
   /**
    * dialogcode is added to the chosen option index in menuCommand's result.
    */
   private int dialogit=0, dialogcode=100;
   private String dialogtxt;
   /**
    * 0 none, 1 about, 2 menu, 3 message box, 4 message screen, 5 dialog; starting at 1 shows the
    * about screen first.
    */
   private int screen=1;  


   public Lang(MIDlet mid, Canvas can, String[][] menu) {
      this.mid=mid;
      this.can=can;  
      this.menu=menu;
      
      menuSel=new int[this.menu.length];
      for(int i=0; i<this.menu.length; i++) menuSel[i]=0;
      
      sw=this.can.getWidth();
      sh=this.can.getHeight();
      try { 
         String name=mid.getAppProperty("dBs-Lang-Data");
         InputStream s=getClass().getResourceAsStream(name);
         int i,a; 
         // This first pass only counts ';' bytes to size the arrays. The stream is then opened
         // again because it has been read to its end.
         do {
            a=s.read();
            if(a==';') count++;
         } while(a!=-1);
         s.close();
         Text=new String[count];
         Id=new String[count];
         i=0; 
         Id[0]="#error";
         Text[0]="#error";
         String temp="";
         
         s=getClass().getResourceAsStream(name); // reload
         // Each byte becomes one char. '$' starts a key, '=' ends it, and ';' stores the text and
         // resets the next slot. CR bytes are dropped, but LF stays inside texts. Bytes between
         // ';' and '$' are discarded when '$' clears temp. Example: "$A=Hi;$B=Yo;" gives count 3,
         // entries A and B, and slot 2 left as "#error".
         do {
            a=s.read();
            if(a==';') {
               Text[i++]=temp;
               Id[i]="#error";
               Text[i]="#error";
            } else if(a=='$') {
               temp="";
            } else if(a=='=') {
               Id[i]=temp;
               temp="";
            } else if(a!=-1 && a!=13) {
               temp=temp+(char)a;              
            }
         } while(a!=-1);
         s.close();
      } catch(Exception ex) {
         count=0;
      }
      // load standard graphics
      try {
         font=Image.createImage("/font.png"); 
         mtop=Image.createImage("/mtop.png");
         mbot=Image.createImage("/mbot.png");
         mmid=Image.createImage("/mmid.png");
         logo=Image.createImage("/logo.png");
      } catch (Exception e) {
         // A single missing image ends the MIDlet.
         mid.notifyDestroyed();
      }
   }
   

   public String get(String w) { // w:Identifier
      if(count==0) return w;
      int i=0;
           
      while(i<count-1 && Id[i].compareTo(w)!=0) i++;
      // Compares references; the sentinel slots all hold the same literal object, so this test
      // matches them.
      if(Text[i]=="#error") return w;
      return Text[i];  // return the text
   }


   private void createBuffer(String s, int w) { // w: maximum width (pixel)
      int l=1;    // counting lines
      // In this pass d is the width of the current word and e the width of finished words on the
      // line; the second pass swaps these two names.
      int d=0, e=0;  // word length, line length
      
      // Word-wraps s into msg for width w in two passes: the first only counts lines to size msg,
      // and the second fills it by the same rules. A word ends after one of " :.!?;-@" and keeps
      // that character, and '\n' forces a break. Example with w=20: in "ab cd", "ab " is 18 wide
      // and adding c makes 25, so msg becomes {"ab","cd"}.
      for(int i=0; i<s.length(); i++) {
         if(s.charAt(i)=='\n') {
            l++;
            d=e=0; 
         } else {                      
            int k=fonts.indexOf(s.charAt(i));
            if(k==-1) k=35;
            d+=fs[k]+1;
            if(" :.!?;-@".indexOf(s.charAt(i))!=-1) {
               e+=d;
               d=0;
            } 
            if((e+d)>w) {
               if(e==0) {
                  // When a single word is wider than w, this mirrors the cut made in the second
                  // pass, so both passes count the same lines.
                  d=fs[k]+6;  
               }
               l++;
               e=0;
            }
         }
      } 
           
      msg=new String[l];
      for(int i=0; i<l; i++) msg[i]="";
      l=d=e=0;
      String temp="";
      
      for(int i=0; i<s.length(); i++) {
         if(s.charAt(i)=='\n') {
            msg[l]+=temp;
            temp="";
            l++;
            d=e=0; 
         } else {
            int k=fonts.indexOf(s.charAt(i));
            if(k==-1) k=35;
            e+=fs[k]+1;
            temp+=s.charAt(i);
            if(" :.!?;-@".indexOf(s.charAt(i))!=-1) {
               msg[l]+=temp;
               temp="";
               d+=e;
               e=0;
            } 
            if((d+e)>w) {
               if(d==0) {
                  // The word so far, minus its last two characters, closes the line with a '>'
                  // mark. Those two characters start the next line, whose width is estimated as
                  // the current glyph plus 6.
                  msg[l]+=temp.substring(0,temp.length()-2)+">";
                  temp=temp.substring(temp.length()-2,temp.length());            
                  e=fs[k]+6;  
               }
               // A trailing space is dropped from the closed line.
               if(msg[l].length()>0 && msg[l].charAt(msg[l].length()-1)==' ') msg[l]=msg[l].substring(0,msg[l].length()-1);
               l++;
               d=0;  
            }
         } 
      }
      // Text after the last break goes to the final line.
      msg[l]+=temp;       
   }


   /**
    * Draws glyph c in a 10-pixel-high cell and returns the advance, which is the glyph width plus
    * 1. Characters missing from fonts draw nothing and return 0. Rows 0 to 3 are filled in
    * cc+0x383838, a lighter shade (0xC0C000 becomes 0xF8F838), and rows 2 and 4 to 9 in cc, before
    * the glyph image is drawn over them.
    */
   private int writeChar(Graphics g, char c, int x, int y, int cc) {
      int k=fonts.indexOf(c);           
      if(k==-1) return 0;
      g.setColor(cc+0x383838);
      g.fillRect(x,y,fs[k],4);
      g.setColor(cc);
      g.fillRect(x,y+4,fs[k],6);
      g.fillRect(x,y+2,fs[k],1);
      g.setClip(x,y,fs[k],10);
      // Glyphs sit in font.png on a 6-pixel stride, indexed as in fonts. The clip shows only this
      // glyph.
      g.drawImage(font,x-6*k,y,Graphics.LEFT|Graphics.TOP);
      // The clip is reset to the whole screen, so a caller's own clip does not survive this call.
      g.setClip(0,0,sw,sh);
      return fs[k]+1;
   }


   private void writeLine(Graphics g, String s, int y, int c) {
      int i,k,w=0;
      for(i=0; i<s.length(); i++) {
         k=fonts.indexOf(s.charAt(i));           
         if(k==-1) k=35;
         w+=fs[k]+1;
      }
      
      // Centres the line horizontally: with sw=128 and a width of 40, the first glyph starts at
      // x=45.
      i=(sw-w)/2+1;
      for(int j=0; j<s.length(); j++) i+=writeChar(g, s.charAt(j), i, y, c);
   }


   private void showMenu(Graphics g) {

      int x=(sw-mtop.getWidth())/2;
      // Centres vertically the frame made of mtop, one mmid per row and mbot. Row menuit is
      // highlighted, and each row shows the text of its chosen option.
      int y=(sh-menu.length*mmid.getHeight()-mtop.getHeight()-mbot.getHeight())/2;
      g.drawImage(mtop,x,y,Graphics.LEFT|Graphics.TOP);
      y+=mtop.getHeight();
      for(int i=0; i<menu.length; i++) {          
         g.drawImage(mmid,x,y,Graphics.LEFT|Graphics.TOP);
         writeLine(g, get(menu[i][menuSel[i]]), y ,menuit==i? 0xC0C000:0x808080);
         y+=mmid.getHeight();
      }
      g.drawImage(mbot,x,y,Graphics.LEFT|Graphics.TOP);
   }

 
   private void showDialog(Graphics g) {
      int x=(sw-mtop.getWidth())/2;
      // The extra mmid row carries the title dialogtxt, drawn in colour bnt above the options.
      int y=(sh-(dialog.length+1)*mmid.getHeight()-mtop.getHeight()-mbot.getHeight())/2;
      g.drawImage(mtop,x,y,Graphics.LEFT|Graphics.TOP);
      y+=mtop.getHeight();
      g.drawImage(mmid,x,y,Graphics.LEFT|Graphics.TOP);
      writeLine(g, get(dialogtxt), y, bnt);
      y+=mmid.getHeight();
      for(int i=0; i<dialog.length; i++) {          
         g.drawImage(mmid,x,y,Graphics.LEFT|Graphics.TOP);
         writeLine(g, get(dialog[i]), y, dialogit==i? 0xC0C000:0x808080);
         y+=mmid.getHeight();
      }   
      g.drawImage(mbot,x,y,Graphics.LEFT|Graphics.TOP);
   }
   
   
   private void showAbout(Graphics g) {
      g.setColor(0);
      g.fillRect(0,0,sw,sh);
      g.drawImage(logo,(sw-logo.getWidth())/2,(sh-logo.getHeight()-16)/2,Graphics.LEFT|Graphics.TOP);
      // The text sits just below the logo, which is raised 8 pixels from the centre.
      writeLine(g, this.get("PRESENTS"), (sh+logo.getHeight()-11)/2, 0xC0C0C0);
   }

   
   private void showMessage(Graphics g) {
      g.setColor(0);
      g.fillRect(0,0,sw,sh);
      // Lines sit 11 pixels apart starting at y=4; on the last page, indices past the end of msg
      // are skipped.
      for(int i=0; i<bnm; i++) {
         if(muil+i<msg.length) writeLine(g, msg[muil+i], 4+i*11, bnt);
      }
   }
   
   
   private void showMessageBox(Graphics g) {
      int x=(sw-mtop.getWidth())/2;
      // msgBox caps bnm at msg.length, so the frame holds one page and no more.
      int y=(sh-mtop.getHeight()-mbot.getHeight()-bnm*mmid.getHeight())/2;
      g.drawImage(mtop,x,y,Graphics.LEFT|Graphics.TOP);
      y+=mtop.getHeight();
      for(int i=0;i<bnm;i++) {        
         g.drawImage(mmid,x,y,Graphics.LEFT|Graphics.TOP);
         if(muil+i<msg.length) writeLine(g, msg[muil+i], y, bnt);
         y+=mmid.getHeight();
      }
      g.drawImage(mbot,x,y,Graphics.LEFT|Graphics.TOP);
   }
   
   
   public boolean Screen(Graphics g) {
      
      // Returns true only when it drew an overlay.
      switch(screen) {
         case 0: return false;           
         case 1: showAbout(g);      
         break;
         // screen is cleared around repaint and restored before drawing. repaint only queues a
         // paint, so each paint of the menu, message box or dialog queues the next one.
         case 2: screen=0; can.repaint();
                 screen=2; showMenu(g);
         break;    
         case 3: screen=0; can.repaint();
                 screen=3; showMessageBox(g);
         break;
         case 4: showMessage(g);                   
         break;
         case 5: screen=0; can.repaint();
                 screen=5; showDialog(g);
         break;
         default: return false;
      }
      return true;
   }
   
   
   public void menuOn() {
      screen=2;
      can.repaint();
   }
   
   
   public void menuOff() {
      screen=0;
      can.repaint();
   }
   
      
   public void dialogBox(String t, String[] s, int w, int col) {
      bnt=col;
      dialogit=0;
      dialog=s;
      dialogtxt=t;
      dialogcode=w;
      screen=5;
      can.repaint();
   }
   
   
   public void msgBox(String s, int col) { 
      bnt=col;
      // The rows that fit are the height, minus a top margin equal to the frame's side margin,
      // minus both frame ends, divided by the row height, with a minimum of 4. Lines wrap 4 pixels
      // inside each side of the frame.
      bnm=(sh-(sw-this.mtop.getWidth())/2-mtop.getHeight()-mbot.getHeight())/mmid.getHeight();
      if(bnm<4) bnm=4;
      createBuffer(s,mtop.getWidth()-8);
      if(msg.length<bnm) bnm=msg.length;
      muil=0;
      screen=3; 
      can.repaint();  
   }

   
   public void msgScreen(String s, int col) { 
      bnt=col;
      // Lines are 11 pixels high, so sh=160 gives 14 lines per page. This is not capped by
      // msg.length, since showMessage skips missing lines.
      bnm=(sh-5)/11;
      createBuffer(s,sw-6);
      muil=0;
      screen=4; 
      can.repaint();  
   }
   
   
   /**
    * Returns -2 if nothing is shown, -1 if the key was used, the menu row index when a choice
    * changes or is confirmed, and dialogcode+index for a dialog.
    */
   public int menuCommand(int key, int ga) {
      if(screen==0) return -2; // no menu shown
      if(screen==2) {
         if(key==Canvas.KEY_NUM2 || ga==Canvas.UP) {  
            // Adding menu.length before subtracting keeps the index non-negative: going up from
            // row 0 of 3 gives row 2.
            menuit=(menuit+menu.length-1)%menu.length;
            return -1;
         } 
         if(key==Canvas.KEY_NUM8 || ga==Canvas.DOWN) {     
            menuit=(menuit+1)%menu.length;
            return -1;
         } 
         if(key==Canvas.KEY_NUM6 || ga==Canvas.RIGHT) {
            // Left and right cycle the options of the current row and return that row's index.
            menuSel[menuit]=(menuSel[menuit]+1)%menu[menuit].length;
            return menuit;
         }
         if(key==Canvas.KEY_NUM4 || ga==Canvas.LEFT) {
            menuSel[menuit]=(menuSel[menuit]+menu[menuit].length-1)%menu[menuit].length;
            return menuit;
         } 
         if(key==Canvas.KEY_NUM5 || ga==Canvas.FIRE) {
            return menuit;  //return selected menu
         }
      } else if(screen==4 || screen==3) {
         if(key==Canvas.KEY_NUM2 || ga==Canvas.UP ||
             key==Canvas.KEY_NUM4 || ga==Canvas.LEFT) {  
            // Paging moves by a whole page. The start is clamped at 0 going up, and a page that
            // would start past the last line is undone; with 10 lines and bnm 4, paging stops at
            // start 8.
            muil-=bnm;
            if(muil<0) muil=0;
         } else if(key==Canvas.KEY_NUM8 || ga==Canvas.DOWN ||
                   key==Canvas.KEY_NUM6 || ga==Canvas.RIGHT) { 
            muil+=bnm;
            if(muil>=msg.length) {
               muil-=bnm;
            }
         } else {      
            // Any other key closes the message.
            screen=0;
         }
         can.repaint();
         return -1;
      } else if(screen==5) {
         if(key==Canvas.KEY_NUM2 || ga==Canvas.UP ||
            key==Canvas.KEY_NUM4 || ga==Canvas.LEFT) {  
            dialogit=(dialogit+dialog.length-1)%dialog.length;
            return -1;
         }
         if(key==Canvas.KEY_NUM8 || ga==Canvas.DOWN ||
            key==Canvas.KEY_NUM6 || ga==Canvas.RIGHT) {
            dialogit=(dialogit+1)%dialog.length;
            return -1;
         }
         if(key==Canvas.KEY_NUM5 || ga==Canvas.FIRE) {
            return dialogcode+dialogit;  //return dialog's select
         }
         // Other keys leave the dialog open.
         return -1; 
      } 
      // Reached for the about screen and for unused keys on the menu, so these keys close the
      // current screen.
      screen=0;
      can.repaint();
      return -1;
   }
}
