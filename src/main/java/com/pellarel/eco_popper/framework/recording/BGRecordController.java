package com.pellarel.eco_popper.framework.recording;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.utils.ImageBufferReaderDbHelper;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that writes recorded frames to the local image table and reads them back newest first.
 */
public class BGRecordController {
    private SQLiteDatabase db;
    private int idCounter = 0;
    private static BGRecordController instance;
    private Cursor cursor = null;

    /**
     * Each single-thread pool runs its tasks one at a time in submission order; insertExecutor
     * handles inserts and encodeExecutor handles PNG encoding.
     */
    ExecutorService insertExecutor = Executors.newFixedThreadPool(1);
    ExecutorService encodeExecutor = Executors.newFixedThreadPool(1);

    private BGRecordController(){
        if(db==null){
            ImageBufferReaderDbHelper imageBufferReaderDbHelper = new ImageBufferReaderDbHelper(EcoApplication.getContext());
            db = imageBufferReaderDbHelper.getWritableDatabase();
        }
    }

    public static BGRecordController getInstance(){
        // Unsynchronized lazy init; concurrent first calls could each build an instance.
        if(instance==null){
            instance = new BGRecordController();
        }
        return instance;
    }

    public void perform(byte[] bytes,int length, Date curTime){
        // The id counter starts at 0 on each new instance and is taken on the calling thread, so
        // ids follow the call order.
        insertExecutor.execute(new BGRecordThread(bytes,length,curTime,db,idCounter++));
    }

    public void perform(final Bitmap bmp, final Date curTime){
        encodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Compression runs on encodeExecutor so the caller is not blocked; the resulting
                // bytes are then queued on insertExecutor for insertion.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                final byte[] bytes = stream.toByteArray();
                perform(bytes,bytes.length,curTime);
                // The bitmap is recycled after encoding, so callers must not use it after passing
                // it in.
                if(bmp!=null){
                    bmp.recycle();
                }
            }
        });

    }

    // Steps through the stored frames newest first across calls; once exhausted,
    // resets the cursor and returns a blank frame.
    public Bitmap getFromDB(){
        if(cursor == null){
            String[] projection = new String[4];
            projection[0] = "_id";
            projection[1] = "imagedata";
            projection[2] = "length";
            projection[3] = "timestamp";

            // Ordered by _id descending, so the highest-id frame comes first.
            cursor = db.query("imageentry", projection, null, null, null, null, "_id DESC");
            // Before the first row, so that moveToNext below reads the newest row first.
            cursor.moveToPosition(-1);
        }

        if(cursor.moveToNext()){
            long itemId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            byte[] imagedata = cursor.getBlob(cursor.getColumnIndexOrThrow("imagedata"));
            int length = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
            String timeStamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
            Date date = new Date(Long.valueOf(timeStamp));
            return BitmapFactory.decodeByteArray(imagedata, 0, length);
        }else {
            cursor.close();
            cursor = null;
            // Returns a blank 1280x720 RGB_565 bitmap once all rows have been read; the next call
            // starts a new query.
            return Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
        }
    }

}
