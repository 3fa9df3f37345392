/*
 * Saves a graph view as a PNG image registered with the device media store and reports the result
 * in a dialog. saveGraphWithDialog calls saveGraph, which gets a timestamped path on external
 * storage from getGraphFile and inserts a media row describing that path. It then renders the
 * view's root to a bitmap and streams the compressed image through the content URI the insert
 * returned. Storage failures come back as IOException messages, which the dialog shows instead of
 * the path.
 */
package com.eldetec.android.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.eldetec.ontrack.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GraphUtil {
   private GraphUtil() {
   }

   public static void saveGraphWithDialog(final Activity activity,
      LineGraph graph, String name) {
      try {
         String path = saveGraph(activity, graph, name);

         new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(
               new StringBuilder(activity.getString(R.string.graph_saved_to))
                  .append('\n').append(path).toString())
            .setTitle(R.string.graph_saved)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               // The handler is empty because the dialog dismisses itself when its button is
               // pressed.
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            }).show();
      } catch (IOException e) {
         new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(e.getMessage()).setTitle(R.string.error)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            }).show();
      }
   }

   public static String saveGraph(Context context, View graph, String name)
      throws IOException {
      final File graphFile = getGraphFile(context, name);
      final ContentValues v = new ContentValues();

      // The metadata row is inserted before any image data is written; the URI it returns is where
      // the bitmap goes afterwards.
      v.put(MediaStore.Images.Media.TITLE, graphFile.getName());
      v.put(MediaStore.Images.Media.DISPLAY_NAME, graphFile.getName());
      v.put(MediaStore.Images.Media.DESCRIPTION, name);
      v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

      File parentFile = graphFile.getParentFile();
      final String lowercasePath = parentFile.toString().toLowerCase();
      final String folderName = parentFile.getName().toLowerCase();

      // The bucket id is the hash of the lower-cased folder path and the bucket name is the
      // lower-cased folder name, so saved graphs group into one gallery folder.
      v.put(MediaStore.Images.Media.BUCKET_ID, lowercasePath.hashCode());
      v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folderName);
      v.put(MediaStore.Images.Media.SIZE, graphFile.length());
      v.put(MediaStore.Images.Media.DATA, graphFile.getAbsolutePath());

      final Uri uri = context.getContentResolver().insert(
         MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

      // The root view is drawn, not only the graph, so the image holds the whole window content at
      // its current size.
      View root = graph.getRootView();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
         Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(bitmap);
      root.draw(canvas);

      OutputStream out = context.getContentResolver().openOutputStream(uri);

      try {
         // PNG is lossless, so the quality value of 90 has no effect; the stream is closed in
         // finally even if compression throws.
         bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
      } finally {
         out.close();
      }

      return graphFile.getAbsolutePath();
   }

   private static File getGraphFile(Context context, String name)
      throws IOException {
      File file = Environment.getExternalStorageDirectory();

      // A missing external storage root is reported as an IOException carrying a localized
      // message.
      if (!file.exists()) {
         throw new IOException(context.getString(R.string.no_sdcard));
      } else {
         File directory = new File(file, "ontrack");

         if (!directory.exists()) {
            if (!directory.mkdir()) {
               throw new IOException(
                  new StringBuilder(context
                     .getString(R.string.create_directory_failed)).append(" '")
                     .append(directory.getAbsolutePath()).append("'")
                     .toString());
            }
         }

         SimpleDateFormat sdf = new SimpleDateFormat(
            "dd_MM_yyyy-hh_mm_ss_SSSS");

         // The file name is graph_, the given name and an underscore, then
         // day_month_year-hour_minute_second_millis on a 12-hour clock, then .png.
         return new File(directory, "graph_" + name + "_"
            + sdf.format(new Date()) + ".png");
      }
   }
}
