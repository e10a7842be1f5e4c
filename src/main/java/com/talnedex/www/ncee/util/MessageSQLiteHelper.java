/*
 * Keeps received messages in a local SQLite database reached through one shared helper, alongside
 * a one-row max_id table holding the highest message id stored so far. insert adds a row and then
 * recomputes that maximum from the message table into max_id. getMsgMaxId reads it back, and Msg
 * sends it with each fetch. Read state is a 0/1 column set by setRead and used by clearRead and
 * isAllRead. reset empties the messages and zeroes the stored maximum.
 */
package com.talnedex.www.ncee.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnedex.www.ncee.entity.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call from the application context and reused afterwards.
     */
    private static MessageSQLiteHelper mInstance = null;
    private static final String DATABASE_NAME = "message";
    private static final int SCHEMA_VERSION = 1;

    public static MessageSQLiteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new MessageSQLiteHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }

    private MessageSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet. It seeds max_id with its
        // single row holding 0, which insert and reset later address as rowid=1.
        db.execSQL("CREATE TABLE IF NOT EXISTS message(id integer primary key, type text, title text, content text, time text, read integer default 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS max_id(id integer)");
        db.execSQL("INSERT INTO max_id VALUES (0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * MAX(id) over an empty table returns one row with a NULL value, which is mapped to 0 here.
     */
    private int getMaxId() {
        int max = 0;
        Cursor cursor = getReadableDatabase()
                .rawQuery("select max(id) as max from message", null);
        if(cursor.moveToNext()){
            if (cursor.isNull(cursor.getColumnIndex("max")))
                max = 0;
            else
                max = cursor.getInt(cursor.getColumnIndex("max"));
        }
        cursor.close();
        return max;
    }

    /**
     * Reads the first row of max_id; if the table has no row, 0 is returned.
     */
    public int getMsgMaxId() {
        int max = 0;
        Cursor cursor = getReadableDatabase()
                .query("max_id", null, null, null, null, null, null);
        if(cursor.moveToNext()){
            max = cursor.getInt(cursor.getColumnIndex("id"));
        }
        cursor.close();
        return max;
    }

    /**
     * id is the primary key. SQLiteDatabase.insert reports a constraint conflict by returning -1
     * instead of throwing, so a repeated id leaves the existing row as it was.
     */
    public void insert(int id, String type, String title, String content, String time) {
        ContentValues cv = new ContentValues();
        cv.put("id",id);
        cv.put("type",type);
        cv.put("title",title);
        cv.put("content",content);
        cv.put("time",time);
        getWritableDatabase().insert("message", null, cv);

        // 设置最大ID（重新查表并存储到特定位置）
        cv.clear();
        // The maximum is recomputed from the rows currently in the table. For example, storing id
        // 7 while id 12 is present leaves max_id at 12.
        cv.put("id",getMaxId());
        getWritableDatabase().update("max_id",cv,"rowid=1",null);
    }

    public void setRead(int id) {
        String[] whereArgs = {String.valueOf(id)};
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        getWritableDatabase().update("message", cv, "id=?", whereArgs);
    }

    /**
     * Only rows marked read are removed; max_id keeps its value.
     */
    public void clearRead() {
        getWritableDatabase().delete("message", "read=1", null);
    }

    public void clearAll() {
        getWritableDatabase().delete("message", null, null);
    }

    /**
     * Unlike clearAll, this also zeroes max_id, so the next getMsgMaxId returns 0.
     */
    public void reset() {
        clearAll();
        ContentValues cv = new ContentValues();
        cv.put("id",0);
        getWritableDatabase().update("max_id",cv,"rowid=1",null);
    }

    /**
     * Rows come back newest first by id. time is stored as text in the yyyy-MM-dd HH:mm:ss pattern
     * that Msg writes; if a row's text fails to parse, that Message is still added but its time is
     * never set.
     */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("message", null, null, null,
                null, null, "id desc");
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.setId(cursor.getInt(cursor.getColumnIndex("id")));
            message.setType(cursor.getString(cursor.getColumnIndex("type")));
            message.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            message.setContent(cursor.getString(cursor.getColumnIndex("content")));
            try {
                message.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(cursor.getString(cursor.getColumnIndex("time"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    /**
     * Returns true when no row has read=0, which includes an empty table.
     */
    public boolean isAllRead() {
        boolean isRead = true;
        String[] columns = {"id"};
        Cursor cursor = getReadableDatabase().query("message",columns,"read=0",null,null,null,null);
        if (cursor.moveToNext())
            isRead = false;
        cursor.close();
        return isRead;
    }
}
