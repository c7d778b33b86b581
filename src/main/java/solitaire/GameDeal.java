/*
 * Serves random solitaire deals from a bundled SQLCipher database. On the first call to
 * getGameDeal, the asset is copied into the app's databases directory if it is not there yet. The
 * file is then opened with a password read from ConfigStore and kept in the static db field, so
 * later calls reuse the open handle. Each call picks up to count random rows whose difficulty lies
 * in the requested range and returns them as string maps.
 */
package solitaire;

import android.content.Context;
import android.database.Cursor;

import com.tormerio.commons.config.ConfigStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.land.utils.Logger;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GameDeal {
    /**
     * Shared across calls and set only after a successful open; while it stays null, each call
     * retries the copy and the open.
     */
    static SQLiteDatabase db;

    /**
     * If the asset cannot be opened or the copy throws, the target file is removed, so the copy is
     * made again on the next call.
     */
    private static void copyDatabaseFromAssets(Context context, String assetsDbFileName, String targetDbFileFullPath) {
        InputStream isr = null;
        FileOutputStream fos = null;
        try {
            // A failed open leaves isr null, so the first read below throws and the catch block
            // deletes the partly written file.
            isr = context.getAssets().open(assetsDbFileName);
        } catch (IOException e) { }
        try {
            String dirPath = new File(targetDbFileFullPath).getParent();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so the parent of the databases
                // directory must already exist.
                dir.mkdir();
            }
            fos = new FileOutputStream(targetDbFileFullPath);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
            // bytes.
            while ((len = isr.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            fos.close();
            isr.close();
        } catch (Exception e) {
            try {
                if (fos != null) fos.close();
                if (isr != null) isr.close();
            } catch (IOException ignored) { }
            new File(targetDbFileFullPath).delete();
        }
    }

    /**
     * min and max are inclusive difficulty bounds. The result is an empty list, not null, when the
     * database file cannot be created or opened.
     */
    static ArrayList< Map<String,String> > getGameDeal(int min, int max, int count, Context context){
        Logger.info( "TimeTracker", "[Game Deal] -> request" );
        if (db == null) {
            String path = context.getApplicationInfo().dataDir + "/databases";
            String pathName = path + "/gamedeal.db";
            // The copy happens only when the file is absent, so an existing file is reused as is;
            // the second existence check catches a copy that failed.
            if (new File(pathName).exists() == false){
                copyDatabaseFromAssets(context, "gamedeal.db", pathName);
                if (new File(pathName).exists() == false) {
                    return new ArrayList< Map<String,String> >();
                }
            }
            // SQLCipher must load its native libraries before the helper can open the file.
            SQLiteDatabase.loadLibs(context);
            // Version 1 with empty callbacks, because the schema comes entirely from the copied
            // asset.
            SQLiteOpenHelper helper = new SQLiteOpenHelper(context, pathName, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };

            // The dotted key is split into path segments, giving the two-element array
            // Application, dealDBPassword.
            String pwd = ConfigStore.getString("Application.dealDBPassword".split("\\."));
            try {
                db = helper.getReadableDatabase(pwd);
            }catch (Exception e){
                // db stays null here, so the next call tries to open the file again.
                return new ArrayList< Map<String,String> >();
            }
        }

        Cursor c;
        String minArg = "" + min;
        String maxArg = ""+ max;
        String countArg = ""+ count;
        // Equal bounds use an equality test: min 3, max 3 binds 3 and count, while min 1, max 4
        // binds 1, 4 and count for an inclusive range.
        if (minArg.equals(maxArg)){
            String[] args = new String[]{maxArg, countArg};
            c = db.rawQuery("select * from cardsn where difficult ==? ORDER BY RANDOM() LIMIT ?", args);
        }
        else{
            String[] args = new String[]{minArg, maxArg, countArg};
            c = db.rawQuery("select * from cardsn where difficult >=? AND difficult <=? ORDER BY RANDOM() LIMIT ?", args);
        }
        ArrayList< Map<String,String> > result = new ArrayList<>(c.getCount());
        // moveToFirst is false for an empty result, which leaves the list empty; each row becomes
        // a map whose keys sn, sn_id and difficultyDegree hold the content, sn_id and difficult
        // columns.
        if (c.moveToFirst()) {
            do
            {
                Map<String,String> oneResult = new HashMap<>();
                String content = c.getString(c.getColumnIndex("content"));
                String snId = c.getString(c.getColumnIndex("sn_id"));
                String difficulty =  c.getString(c.getColumnIndex("difficult"));
                oneResult.put("sn", content);
                oneResult.put("sn_id",snId);
                oneResult.put("difficultyDegree", difficulty);
                result.add(oneResult);
            }while (c.moveToNext());
        }
        c.close();
        Logger.info( "TimeTracker", "[Game Deal] -> done" );
        return result;
    }
}
