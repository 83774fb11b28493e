import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Storage {

      // Storage: class that handles record store related
      // activity in order to handle/save game configuration.
   
   public String name;   // identifier of data base
   int Id=-1;            // record storage variable
   byte Rec[];           // record itself
   private RecordStore store=null;   // handle to data base


   /**
    * Record layout: byte 0 is the marker 22, then maxBytes data bytes.
    */
   public Storage(String rName, int maxBytes) {
      Rec=new byte[maxBytes+1];
      Rec[0]=22;
      for(int i=1; i<Rec.length; i++) Rec[i]=0;
      name=rName;
   }


   public boolean open() {
      try {
              //Open data base with name "name" for writing; if none is found
              //a new one is initialised.
         store=RecordStore.openRecordStore(name,true);
                 
         RecordEnumeration r=store.enumerateRecords(null,null,false);             
         while(r.hasNextElement()) {
            int N=r.nextRecordId();   // check for valid savegames
            // A record counts only if its size and marker match. A different maxBytes therefore
            // starts a fresh record.
            if(store.getRecordSize(N)==Rec.length &&
               store.getRecord(N,Rec,0)==Rec.length &&
               Rec[0]==22) {
               Id=N;
               break; 
            }
         }
         r.destroy();
         // Returns false when defaults were written, so the caller knows no saved data was loaded.
         if(Id==-1) {  // valid record not found -> create new one
            Id=store.addRecord(Rec,0,Rec.length);
            return false;
         }
         return true; // load ok
                      
      } catch(RecordStoreException e) {
         try { if(store!=null) store.closeRecordStore(); } catch(RecordStoreException x) { }
         store=null;
         return false; //no storage, thus operating is not possible
      }

   }
 
   
   public void set(int offset, byte wert, boolean Save) {
      try {
         // Offsets for set/get skip the marker byte. An out-of-range offset detaches the store and
         // is not saved.
         Rec[offset+1]=wert;
         if(Save && store!=null) store.setRecord(Id,Rec,0,Rec.length);
      } catch (Exception e) {
         store=null;
      }         
   }
   
      
   public byte get(int offset) {
      try {
         return Rec[offset+1];
      } catch (Exception e) {
         return 0; 
      }
   }


   /**
    * Reads four bytes big-endian at Rec[offset..offset+3] without skipping the marker byte. An
    * error gives 0 and def is not used.
    */
   public int getInt(int offset, int def) {
      try {
         return     
         (Rec[offset]   & 0xff) << 24 |
         (Rec[offset+1] & 0xff) << 16 |
         (Rec[offset+2] & 0xff) << 8 |
          Rec[offset+3] & 0xff;
      } catch(Exception e) {
         return 0;   
      }
   }      


   public void setInt(int offset, int value, boolean Save) {
      try {
         Rec[offset]   = (byte)((value >> 24) & 0xff);
         Rec[offset+1] = (byte)((value >> 16) & 0xff);
         Rec[offset+2] = (byte)((value >> 8 ) & 0xff);
         Rec[offset+3] = (byte)(value & 0xff);
                 
         if(Save && store!=null) store.setRecord(Id,Rec,0,Rec.length);
      } catch (Exception e) {
         store=null;
      }         
   }


   /**
    * Once this runs, store is null and later set calls change only the memory copy.
    */
   public void closeSt() {
       // Writes the record back and closes the store.
      
      if(store==null) return;
      try {
         try { store.setRecord(Id,Rec,0,Rec.length); }
         finally { store.closeRecordStore(); }
      } catch(RecordStoreException e) { }
      store=null;
   }
}
