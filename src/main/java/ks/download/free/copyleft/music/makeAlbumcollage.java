/*
 * Runs as an AsyncTask. doInBackground ignores its arguments, fetches the covers one after another
 * on the worker thread and then builds the grid. The finished bitmap is passed to onPostExecute on
 * the main thread.
 */
package ks.download.free.copyleft.music;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads nine fixed cover images and draws them into one 3x3 bitmap, or gives null when one
 * fails. onPostExecute ignores the result.
 */
class makeAlbumcollage extends AsyncTask<String,String, Bitmap> {
    @Override
    protected Bitmap doInBackground(String... args) {

        String urls[]={"https://imgjam1.jamendo.com//albums//s120//120221//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120222//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120223//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120224//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120225//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120226//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120227//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120228//covers//1.100.jpg",
                "https://imgjam1.jamendo.com//albums//s120//120229//covers//1.100.jpg"};
        Bitmap[] bmp=new Bitmap[9];
       Bitmap collage;
        for (int i = 0; i < 9; i++) {
            try {
                URL url = new URL(urls[i]);
                InputStream is = url.openConnection().getInputStream();
                // An IOException leaves this slot null and the loop moves on to the next cover;
                // decodeStream also returns null for data it cannot decode.
                bmp[i]=BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {System.out.println(e);}
        }

        // A collage needs all nine covers: with one missing or undecodable there is none.
        for (Bitmap cover : bmp) {
            if (cover == null) return null;
        }
        // 3x3 grid sized from the first cover
        collage=Bitmap.createBitmap(bmp[0].getWidth() * 3 , bmp[0].getHeight() * 3 , Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(collage);
        Paint paint = new Paint();

        for(int i=0; i< bmp.length; i++){


            // Index i goes to column i % 3 and row i / 3: with 100x100 covers, i = 5 is drawn at
            // (200, 100) in a 300x300 collage.
            canvas.drawBitmap(bmp[i], bmp[i].getWidth()  * ( i % (3) ), bmp[i].getHeight()  * ( i / 3) , paint);
        }

        return collage;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected void onPostExecute(Bitmap r) {
    }

}
