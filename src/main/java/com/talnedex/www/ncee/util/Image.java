/*
 * Downloads one image from the base URL string resource plus a relative path, then saves it as a
 * full-quality JPEG under the app's files directory in a 'down' folder at the given relative name.
 * The request runs synchronously inside the Flowable's subscribe on an RxJava IO thread, so a
 * failed response becomes a stream error. With no observeOn, the result handler runs on that IO
 * thread too. A successful bitmap is written to the file; a null bitmap or any error deletes
 * whatever file exists at the target path. The call returns at once and reports nothing back to
 * the caller.
 */
package com.talnedex.www.ncee.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.talnedex.www.ncee.R;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Image {

    public static void get(final Context context, final String url , final String name){
        Flowable.create(new FlowableOnSubscribe<Response<Bitmap>>() {
            @Override
            public void subscribe(@NonNull FlowableEmitter<Response<Bitmap>> e) throws Exception {
                // url is appended directly to the base string, e.g. 'image/splash/splash.jpg' as
                // MsgReceiver passes it.
                Request<Bitmap> request = NoHttp.createImageRequest(context.getString(R.string.url) + url);
                Response<Bitmap> response = NoHttp.startRequestSync(request);
                if(response.isSucceed())
                    e.onNext(response);
                else
                    e.tryOnError(response.getException());
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Response<Bitmap>>() {
                    @Override
                    public void accept(Response<Bitmap> bitmapResponse) throws Exception {
                        if (bitmapResponse.get() != null) {
                            OutputStream outputStream = null;
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            int quality = 100;
                            try {
                                // The parent directory is the part of name before its last '/', so
                                // 'pic/splash.jpg' gives 'pic'. A name with no '/' gives an empty
                                // suffix, so the check then targets the 'down' folder itself.
                                if (!FileUtil.fileExists(context.getApplicationContext().getFilesDir() + "/down/" + name.substring(0,name.lastIndexOf("/")==-1?0:name.lastIndexOf("/"))))
                                    FileUtil.initDirectory(context.getApplicationContext().getFilesDir() + "/down/" + name.substring(0,name.lastIndexOf("/")==-1?0:name.lastIndexOf("/")));
                                outputStream = new FileOutputStream(context.getApplicationContext().getFilesDir() + "/down/" + name);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Quality 100 is the highest JPEG setting; the whole bitmap is written
                            // into the stream before it is closed.
                            bitmapResponse.get().compress(format, quality, outputStream);
                            outputStream.close();
                        }
                        else
                            new File(context.getApplicationContext().getFilesDir() + "/down/" + name).delete();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        System.out.println(throwable.getMessage());
                        // A failed request also removes the target file, so the 'down' folder
                        // holds either the latest downloaded image or nothing at that name.
                        new File(context.getApplicationContext().getFilesDir() + "/down/" + name).delete();
                    }
                });
    }

}
