/*
 * Supplies ViewPager pages that each show one image named by an entry of arr. The image is read
 * from a local file under C.PATH whose name is kind, an underscore and that entry. When the file
 * is missing, the page shows the blank drawable, and if Func reports a network, a DownloadImage
 * task fetches the file to that same path in the background. The task then decodes the file and
 * sets the bitmap on the page's ImageView. When a url array is given, tapping a page passes the
 * url at the same position to Func.showUrl.
 */
package com.normebex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

class ImagePager extends PagerAdapter {
    private final LayoutInflater inflater;
    /**
     * Image names, one per page; getCount uses its length, and a page whose entry is empty gets no
     * image set by this code.
     */
    private final String[] arr;
    /**
     * Tap targets matched to arr by position; may be null, and then pages get no click listener.
     */
    private final String[] url;
    /**
     * Prefix shared by the local file name and the download path segment.
     */
    private final String kind;
    private final Context context;

    ImagePager(Context context, String[] arr, String[] url, String kind) {
        this.kind=kind;
        this.arr=arr;
        this.url=url;
        this.context=context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return arr.length;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // attachToRoot is false because the page is attached by the addView call at the end of
        // this method.
        View imageLayout = inflater.inflate(R.layout.image_pager, view, false);
        ImageView imageView = imageLayout.findViewById(R.id.image);
        if(url!=null){
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Func.showUrl(url[position],context);
                }
            });
        }
        if(arr[position].length()>0){
            // For kind "good" and entry "a.jpg" this is C.PATH + "/good_a.jpg"; DownloadImage
            // writes to the same name, so a downloaded image is found here the next time the page
            // is built.
            File file=new File(C.PATH+"/"+kind+"_"+arr[position]);
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageView.setImageBitmap(myBitmap);
            } else {
                if(!file.exists()){
                    // The placeholder remains if there is no network or the download yields no
                    // bitmap.
                    imageView.setImageResource(R.drawable.blank);
                    if (Func.isNetworkAvailable(context)) {
                        new DownloadImage(imageView).execute(arr[position]);
                    }
                }
            }
        }
        // The returned layout is the key object that isViewFromObject compares and destroyItem
        // removes.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    private class DownloadImage extends AsyncTask<String,Integer,Bitmap> {
        private final ImageView imageView;

        DownloadImage(ImageView imageView){
            this.imageView=imageView;
        }

        /**
         * Downloads into the same cache file the pager reads, then decodes it; a null bitmap
         * leaves the placeholder untouched in onPostExecute.
         */
        protected Bitmap doInBackground(String... url) {
            if(context==null) {
                return null;
            }
            File file=new File(C.PATH+"/"+kind+"_"+url[0]);
            Func.downloadFile("https://www.shop.example/images/"+kind+"/"+url[0],file.getAbsolutePath());
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        protected void onPostExecute(Bitmap bitmap) {
            if(context==null) {
                return;
            }
            if(bitmap!=null){
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
