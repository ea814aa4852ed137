/*
 * Keeps the app's local SQLite store of jobs (TS_JOBS) and of the events recorded against them
 * (TS_EVENTS). Jobs are written by createJob, and setRecalled flags jobs that the server's job
 * list no longer contains. createEvent stores an event and copies its stat onto the job.
 * getEventsToSubmit lists rows still to upload, setUploadStatus records their upload state, and
 * cleanJobs uses those states to delete finished or recalled jobs. Most methods catch their
 * exceptions and return an empty result, false or nothing instead of throwing.
 */
package com.mivinor.android.apps.pvlsmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSQLiteHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 15;
    private static final String DATABASE_NAME = "TS_DB";
    private Context context;

    /**
     * The database is opened lazily by getWritableDatabase; onCreate or onUpgrade runs then,
     * depending on the stored schema version.
     */
    public DataSQLiteHelper(Context context){
        super(context, DATABASE_NAME,null,DATABASE_VERSION);
    }


    public HashMap getImageUIDByEvent(){
        HashMap event = new HashMap<String,String>();
        return event;
     }

    /**
     * Returns a JSON array text with one object per open job, holding every TS_JOBS column by
     * name. A column that is null becomes "" so each object has the same keys. Any failure while
     * reading gives the array built so far, which is "[]" if nothing was read.
     */
    public String getJobList(){

        JSONArray jobs = new JSONArray();

        // A job is open when it is not recalled and has no stat yet. null, 0 and '' all count as
        // no stat, so a job leaves this list once createEvent writes a stat to it.
        String query = "SELECT TS_JOBS.* from TS_JOBS where (recalled != 1 or recalled is null) and (stat is null or stat = 0 or stat = '')";
        Cursor cursor =   this.getWritableDatabase().rawQuery(query,null);

        try {
            cursor.moveToFirst();
            // The count is checked because the do-while reads the current row before calling
            // moveToNext, which would fail on an empty cursor.
            if(cursor.getCount() > 0){
                do{

                    JSONObject job = new JSONObject();
                    try{
                        // If one column fails, the object keeps the columns already added and is
                        // still put into the array.
                        for(int i=0;i< cursor.getColumnCount();i++){
                            if(cursor.getString(i) != null){
                                job.put(cursor.getColumnName(i),cursor.getString(i));
                            }else{
                                job.put(cursor.getColumnName(i),"");
                            }
                        }
                    }catch(JSONException e){
                        Log.e("JSONException","Error adding job to list");
                    }
                    catch (Exception e){
                        Log.e("Exception","Error adding job to list");
                    }
                    jobs.put(job);

                }while(cursor.moveToNext());
            }

            Log.v("testxxx",jobs.toString());

        }
        catch(Exception e){

        }
        finally {
            cursor.close();
        }
        return jobs.toString();
    }


    /**
     * Maps each event id to a map of its id, imguid and imgname. It covers events whose images are
     * not marked uploaded (image_upload_status = 0) and whose event row is not uploaded either.
     * Errors give the map built so far.
     */
    public HashMap getAllImageUIDs(){
        HashMap events = new HashMap();

        try{
            String query = "SELECT id,imguid,imgname FROM TS_EVENTS WHERE image_upload_status = 0 and (event_upload_status = 0 or event_upload_status is null)";
            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(query,null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do{
                    HashMap event = new HashMap<String,String>();
                    if(cursor.getString(cursor.getColumnIndex("id")) != null){
                        event.put("id",cursor.getString(cursor.getColumnIndex("id")));
                        event.put("imguid",cursor.getString(cursor.getColumnIndex("imguid")));
                        event.put("imgname",cursor.getString(cursor.getColumnIndex("imgname")));

                    }else{
                        event.put(cursor.getString(cursor.getColumnIndex("id")),"");
                        event.put(cursor.getString(cursor.getColumnIndex("imguid")),"");
                        event.put(cursor.getString(cursor.getColumnIndex("imgname")),"");
                    }
                    events.put(cursor.getString(cursor.getColumnIndex("id")),event);
                }while(cursor.moveToNext());
            }
            cursor.close();
        }catch(Exception e){

        }
        return events;
    }

    public Boolean deleteImageByEventID(){
        return false;
    }

    /**
     * Returns the jid of every job with no stat. Because of the LEFT JOIN, a job with several
     * events appears once per event, and a job with none appears once.
     */
    public ArrayList<HashMap<String,String>> getAllJobs(){
        ArrayList<HashMap<String,String>> jobs = new ArrayList<HashMap<String,String>>();

        String query = "SELECT TS_JOBS.jid from TS_JOBS LEFT JOIN TS_EVENTS on TS_JOBS.jid = TS_EVENTS.jid where TS_JOBS.stat = 0 or TS_JOBS.stat is null" ;

         try{
             Cursor cursor = this.getWritableDatabase().rawQuery(query, null);
             cursor.moveToFirst();
             if(cursor.getCount()>0){
                 do{
                     HashMap<String,String> job = new HashMap<String, String>();
                     job.put("jid",cursor.getString(cursor.getColumnIndex("jid")));
                     jobs.add(job);
                 }while(cursor.moveToNext());
             }
             cursor.close();
         }catch (Exception e){
         }
        return jobs;
    }

    /**
     * Sets recalled = 1 on each local job without a stat whose jid is missing from the server's
     * array. For example, local jids 5, 7 and 9 against server jids 5 and 9 leave only 7, and the
     * UPDATE targets jid in ('7'). Returns false on any exception, true otherwise.
     */
    public Boolean setRecalled(JSONArray jsonJobs){

        try{
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ArrayList<HashMap<String,String>> jobs = getAllJobs();

            Iterator<HashMap<String, String>> it = jobs.iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                String jid = it.next().get("jid");
                Boolean present = false;

                // An array element that is not an object, or that has no jid, is logged and
                // skipped. Its jid can then never match, so the local job counts as absent unless
                // another element matches it.
                for(int i=0;i < jsonJobs.length();i++){
                    try{
                        JSONObject jObject = jsonJobs.getJSONObject(i);
                        String ijid = jObject.getString("jid");
                        if(ijid.equals(jid)){
                            it.remove();
                            present = true;
                            break;
                        }
                    }
                    catch(JSONException e){
                        Log.e("Job Recall Error: ","Problem parsing JSON");
                        continue;
                    }
                }


                // Each missing jid is quoted and joined with commas to build the IN list.
                if(present == false){
                    if(sb.length() > 0){
                       sb.append(',');
                    }
                    sb.append("'").append(jid).append("'");
                }
            }


            // The stat condition is repeated here so a job that received a stat in the meantime is
            // never recalled.
            String query = "UPDATE TS_JOBS SET recalled = 1 WHERE jid in ("+sb.toString()+") and (TS_JOBS.stat = 0 or TS_JOBS.stat is null)";
            Log.v("hereX",query);
            sqLiteDatabase.execSQL(query);
            sqLiteDatabase.close();
        }catch(Exception e){
            Log.v("recall error:","");
            return false;
        }

        return true;
    }

    /**
     * Returns the event_dt of every event with stat 0 for the given job, in cursor order. The jid
     * is passed as a bound argument. Errors give the dates collected so far.
     */
    public JSONArray getAttemptsDatesByJob(String jobID){

        JSONArray jevents = new JSONArray();
        String query = "SELECT * FROM TS_EVENTS where stat = 0 and jid = ?";

        try{
            Cursor cursor = this.getWritableDatabase().rawQuery(query,new String[]{jobID});
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do{
                    jevents.put(cursor.getString(cursor.getColumnIndex("event_dt")));
                }while(cursor.moveToNext());
            }
            cursor.close();
        }catch(Exception e){

        }

        return jevents;
    }

    /**
     * flag 1 limits the rows to events not yet marked uploaded. flag 2 limits them to events whose
     * uploaded image count differs from image_count or is null. Any other flag returns every event
     * that has a job.
     */
    public ArrayList<HashMap<String, String>> getEventsToSubmit(int flag){

        ArrayList<HashMap<String,String>> events = new ArrayList<HashMap<String, String>>();

        // Each row carries the event's columns plus the case and servee fields of its job. The
        // job's server ids are also listed, and sub_server_id is aliased so it keeps a plain name
        // in the map. Events with jid 0 or null are left out.
        String query = "SELECT TS_EVENTS.*,kase_id,servee_name,servee_address1,servee_apt,servee_city,servee_state,servee_zip,defendant,ts_jobs.server_id,ts_jobs.sub_server_id as sub_server_id FROM TS_EVENTS LEFT JOIN TS_JOBS on ts_events.jid = ts_jobs.jid WHERE ts_events.jid != 0 and ts_events.jid is not null";
          if(flag==1){query += " and (event_upload_status != 1 OR event_upload_status is null)";}
          if(flag==2){query += " and (image_upload_status != image_count OR image_upload_status is null)";}

        try{
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query,null);

            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do{
                    HashMap<String,String> event = new HashMap<String, String>();
                    // Null columns become "" so callers can read every key without null checks.
                    for(int i=0;i < cursor.getColumnCount();i++){
                        if(cursor.getString(i) != null){
                        event.put(cursor.getColumnName(i),cursor.getString(i));
                        }else{
                        event.put(cursor.getColumnName(i),"");
                        }
                    }
                      events.add(event);
                 }while(cursor.moveToNext());
            }
            cursor.close();

        }catch (Exception e){

        }
        return events;

    }

    /**
     * Joins every string of every array value in jAlerts into one text, one alert per line, in the
     * order the keys are iterated. If a value is not an array, the text gathered up to that point
     * is returned.
     */
    String saveAlerts(JSONObject jAlerts){


        SQLiteDatabase db = this.getWritableDatabase();
        String alerts = "";
        String alert = "";

        ContentValues values = new ContentValues();

        Iterator<String> iter = jAlerts.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                JSONArray value = jAlerts.getJSONArray(key);

                for(int i =0;i<value.length();++i){
                    alert = value.getString(i);
                    alerts += alert + "\n";
                }
            }
        } catch (JSONException e) {
            // Something went wrong!
        }
        return alerts;
    }

    /**
     * Stores one event from form data and then writes the event's stat onto its job. The map must
     * hold event_dt in MM/dd/yyyy HH:mm:ss form, plus stat and jid. Returns true only when the
     * insert produced a positive row id.
     */
    Boolean createEvent(int jobID,String eventType, HashMap data){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        Iterator it = data.entrySet().iterator();

        SimpleDateFormat sdtf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date dt = new Date();

        // A map without event_dt throws here, before anything is written.
        String event_dt = data.get("event_dt").toString();


        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        String new_event_dt;
        // Non-lenient parsing rejects out-of-range fields such as month 13, and the method returns
        // false before any write. Accepted text is rewritten as yyyy-MM-dd HH:mm:ss, the form that
        // SQLite's datetime and strftime read in cleanJobs.
        try {

            sdf.setLenient(false);
            Date d = sdf.parse(event_dt);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            new_event_dt = sdf2.format(d);

        } catch (Exception e) {

            return false;
        }
        data.put("event_dt",new_event_dt);


        if(!data.containsKey("event_dt") || data.get("event_dt").toString().isEmpty()) {
            values.put("event_dt", sdtf.format(dt));
        }

        // stat and jid are read before the loop because the loop empties the map.
        String stat = data.get("stat").toString();
        String jid = data.get("jid").toString();
        // Every map entry becomes a column value, so each key must name a TS_EVENTS column, apart
        // from the form fields removed below. Removing each entry also empties the caller's map.
        while (it.hasNext()) {

            Map.Entry pairs = (Map.Entry) it.next();
             Log.v("something",pairs.getKey() + "-->" + pairs.getValue());
            values.put(pairs.getKey().toString(),pairs.getValue().toString());
            it.remove();
        }


        // New events start with no images uploaded, which places them in getAllImageUIDs and in
        // the flag 2 results of getEventsToSubmit.
        values.put("image_upload_status",0);
        // form-only fields that are not columns of TS_EVENTS
        values.remove("m0");
        values.remove("m1");
        values.remove("m2");
        values.remove("m3");
        values.remove("m4");

        values.remove("savebtn1");
        values.remove("savebtn2");
        values.remove("savebtn3");
        values.remove("savebtn4");
        Long result;
        try{

                result = db.insert("TS_EVENTS",null,values);
                // The two writes are not in one transaction. insert reports failure by returning
                // -1 rather than throwing, so the job keeps its stat unless the event was stored.
                if (result != -1) {
                    db.execSQL("UPDATE TS_JOBS SET stat = ? WHERE jid = ?", new Object[]{stat, jid});
                }

        }catch (Exception e){
            result = -1L;
        }

        return result > 0;
    }



    /**
     * Writes status into image_upload_status or event_upload_status of the event with the given
     * id. Any other type returns false without touching the database.
     */
    Boolean setUploadStatus(int status, String type,String eventID){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String name;
            if(type.contentEquals("image")){
              name = "image";
            }
            else if(type.contentEquals("event")){
              name = "event";
            }
            else{
             return false;
            }

            // The column name comes only from the two fixed strings above, so the caller's text
            // never reaches the SQL itself; the status and the id are bound as arguments.
            String status_string1 = name + "_upload_status=?";


            String sqlString = "UPDATE TS_EVENTS SET "+ status_string1+" WHERE id=?";
            Log.v("DB: ",sqlString);
            db.execSQL(sqlString, new Object[]{String.valueOf(status), eventID});

        }catch(Exception e){
            return false;
        }
        return true;
    }

    /**
     * Inserts one job from a map whose keys are TS_JOBS column names and empties that map as it
     * reads it. The context argument is not read.
     */
    Boolean createJob(HashMap data,Context context){
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            Iterator it        = data.entrySet().iterator();
            ContentValues values = new ContentValues();
            while(it.hasNext()){

                Map.Entry pairs = (Map.Entry)it.next();
                values.put(pairs.getKey().toString(),pairs.getValue().toString());
                it.remove();
            }

            try{
                // jid is UNIQUE, so a job with a jid already stored replaces the old row. Columns
                // missing from the map, such as recalled or stat, then start out null again.
                db.insertWithOnConflict("TS_JOBS","jid",values, SQLiteDatabase.CONFLICT_REPLACE);
            }catch (SQLiteConstraintException e){
              Log.v("sqlite-contraint",e.getMessage());
              return false;
            }
        }catch(Exception e){
            return false;
        }

      return true;
    }


        /**
         * IF NOT EXISTS lets this run on a database that already has the tables. A failure is
         * swallowed, which can leave the database with only TS_JOBS.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String CREATE_TS_JOBS_TABLE = "CREATE TABLE IF NOT EXISTS TS_JOBS (jid INTEGER UNIQUE, kase_id INTEGER, job_status VARCHAR(255), type VARCHAR(10), " +
                                          "servee_name VARCHAR(255), servee_address1 VARCHAR(255), servee_apt VARCHAR(255), " +
                                          "servee_city VARCHAR(255), servee_state VARCHAR(255), servee_zip VARCHAR(255), " +
                                          "plaintiff VARCHAR(255), defendant VARCHAR(255), index_number VARCHAR(255), " +
                                          "creditor VARCHAR(255), date_due DATETIME, court_date DATE, court_time varchar(8), " +
                                          "court_room varchar(50), court_state varchar(2), court_county varchar(255), court_location varchar(255), " +
                                          "court_name varchar(255), client_id INTEGER,datereceived_by_server DATE," +
                                          "recalled INTEGER,special_instructions TEXT,stat VARCHAR(10), server_id VARCHAR(255), sub_server_id VARCHAR(255), document_type VARCHAR(255), system INTEGER " +
                                          " )";
        Log.v("sqlitequery",CREATE_TS_JOBS_TABLE);

        String CREATE_TS_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS TS_EVENTS (id INTEGER PRIMARY KEY, stat VARCHAR(10), jid INTEGER, " +
                                              "lat VARCHAR(20), lng VARCHAR(20), event_dt DATETIME, gps_dts DATETIME, manner VARCHAR(255), " +
                                              "imgname VARCHAR(255), imguid VARCHAR(255), server_id VARCHAR(255), sub_server_id VARCHAR(255), " +
                                              "full_addr VARCHAR(255), in_military INTEGER, is_married INTEGER, spouse_name VARCHAR(255), " +
                                              "additional_copy INTEGER, result11 VARCHAR(255), date_affidavit_filed DATE, " +
                                              "person_served DATE, title VARCHAR(255), affidavit_type VARCHAR(255), service_code VARCHAR(255), " +
                                              "nonserve_comments VARCHAR(255), ident_method VARCHAR(255), ident_method_other VARCHAR(255), " +
                                              "doc_post_location VARCHAR(255), doc_post_location_other VARCHAR(255), " +
                                              "descsex VARCHAR(255), descskin VARCHAR(255), deschair VARCHAR(255), " +
                                              "desc_approx_age VARCHAR(255), desc_approx_height_ft INTEGER, " +
                                              "desc_approx_height_in INTEGER, desc_approx_weight INTEGER, descother VARCHAR(255), " +
                                              "descmustache VARCHAR(255), descbeard VARCHAR(255), descgoatee VARCHAR(255), " +
                                              "descglasses VARCHAR(255), descyamaca VARCHAR(255), service_comments VARCHAR(255), " +
                                              "event_upload_status INTEGER, image_upload_status INTEGER, image_count INTEGER " +
                                              ")";


          try{
              sqLiteDatabase.execSQL(CREATE_TS_JOBS_TABLE);
              sqLiteDatabase.execSQL(CREATE_TS_EVENTS_TABLE);

          }catch(Exception e){}
     }

    /**
     * Deletes each job that is finished or recalled, together with all its events. A job qualifies
     * through query1 and must then pass the upload check in query2.
     */
    public void cleanJobs(){
        String dropTemp = "DROP TABLE IF EXISTS TEMP";
        // Picks jobs where both the job and one of its events have a stat above 0 and that event's
        // event_dt lies more than 10 days in the past. Recalled jobs are picked whatever their
        // events are. A jid can appear once for each matching event.
        String query1 = "create TEMPORARY table TEMP as SELECT TS_JOBS.jid from TS_JOBS LEFT JOIN TS_EVENTS on TS_JOBS.jid = TS_EVENTS.jid " +
                            "where ((TS_EVENTS.stat > 0 and TS_JOBS.stat > 0) and ((strftime('%s','now','localtime')/60) > (strftime('%s',datetime(event_dt,'+10 days'),'localtime')/60)) ) " +
                            "or (recalled = 1 and recalled is not null)";
        // Grouping by jid merges the repeats from query1. eas counts events not yet uploaded, and
        // ias counts events whose images are unsent or only partly sent. A job passes when both
        // counts are 0. It also passes when it has no events: the LEFT JOIN then yields one row of
        // nulls, giving eas = 1, ias = 1 and e_id_count = 0.
        String query2 = "select ((strftime('%s','now','localtime')/60) - (strftime('%s',datetime(event_dt))/60)) as xtime, " +
                            "TEMP.jid as jid,count(ts_events.id) as e_id_count," +
                            "(SUM(CASE WHEN event_upload_status=0 or event_upload_status is null then '1' else '0' END)) as eas," +
                            "(SUM(CASE WHEN image_upload_status=0  or image_upload_status is null then '1' WHEN image_upload_status = image_count THEN '0' ELSE '1' END)) as ias " +
                            "from TEMP " +
                            "left join ts_events on TEMP.jid = ts_events.jid " +
                            "group by TEMP.jid " +
                            "having (eas = 0 and ias = 0) or (eas > 0 and ias > 0 and e_id_count = 0)";
        try{
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            sqLiteDatabase.execSQL(dropTemp);
            sqLiteDatabase.execSQL(query1);

            Cursor cursor = sqLiteDatabase.rawQuery(query2, null);
            cursor.moveToFirst();
            if(cursor.getCount() > 0){
                do{
                    Log.v("sql_stuff", cursor.getString(cursor.getColumnIndex("jid"))+"       "+cursor.getString(cursor.getColumnIndex("e_id_count")) + "          "+ cursor.getString(cursor.getColumnIndex("eas")) + "                " + cursor.getString(cursor.getColumnIndex("ias")) + "                " + cursor.getString(cursor.getColumnIndex("xtime")));
                    String jobID = cursor.getString(cursor.getColumnIndex("jid"));
                    // Events are deleted before the job so none are left pointing at a missing
                    // jid.
                    String deleteEvents = "DELETE FROM TS_EVENTS where jid ='" + jobID+"'";
                    String deleteJob = "DELETE FROM TS_JOBS where jid ='" + jobID+"'";
                    sqLiteDatabase.execSQL(deleteEvents);
                    sqLiteDatabase.execSQL(deleteJob);
                }while(cursor.moveToNext());
            }
            cursor.close();




        }catch (Exception e){


        }



    }

    /**
     * Brings an older database to the current schema inside one transaction. It adds the newer
     * TS_JOBS columns, then rebuilds TS_EVENTS through a temporary copy.
     */
    public void upgrade(SQLiteDatabase sqLiteDatabase){
        Log.v("upgrade error", "here this");

        sqLiteDatabase.beginTransaction();
        Log.v("upgrade error", "here this");
        // Each ALTER has its own try, so a column that already exists only logs and the remaining
        // steps still run.
        try {
            sqLiteDatabase.execSQL("ALTER TABLE TS_JOBS ADD COLUMN stat VARCHAR(10)");

        }catch(Exception e){

            Log.v("x","errors and stuff");
        }

        try {
          sqLiteDatabase.execSQL("ALTER TABLE TS_JOBS ADD COLUMN server_id VARCHAR(255)");

        }catch(Exception e){

            Log.v("x","errors and stuff");
        }


        try {
            sqLiteDatabase.execSQL("ALTER TABLE TS_JOBS ADD COLUMN sub_server_id VARCHAR(255)");

        }catch(Exception e){

            Log.v("x","errors and stuff");
        }



        try {
            sqLiteDatabase.execSQL("ALTER TABLE TS_JOBS ADD COLUMN document_type VARCHAR(255)");

        }catch(Exception e){

            Log.v("x","errors and stuff");
        }

        try {
            sqLiteDatabase.execSQL("ALTER TABLE TS_JOBS ADD COLUMN system INTEGER");

        }catch(Exception e){

            Log.v("x","errors and stuff");
        }
        try {
        Log.v("upgrade","we are here1");
            // The rebuilt TS_EVENTS has the columns of the table onCreate makes.
            String CREATE_TS_EVENTS_TABLE = "CREATE TABLE TS_EVENTS (id INTEGER PRIMARY KEY, stat VARCHAR(10), jid INTEGER, " +
                    "lat VARCHAR(20), lng VARCHAR(20), event_dt DATETIME, gps_dts DATETIME, manner VARCHAR(255), " +
                    "imgname VARCHAR(255), imguid VARCHAR(255), server_id VARCHAR(255), sub_server_id VARCHAR(255), " +
                    "full_addr VARCHAR(255), in_military INTEGER, is_married INTEGER, spouse_name VARCHAR(255), " +
                    "additional_copy INTEGER, result11 VARCHAR(255), date_affidavit_filed DATE, " +
                    "person_served DATE, title VARCHAR(255), affidavit_type VARCHAR(255), service_code VARCHAR(255), " +
                    "nonserve_comments VARCHAR(255), ident_method VARCHAR(255), ident_method_other VARCHAR(255), " +
                    "doc_post_location VARCHAR(255), doc_post_location_other VARCHAR(255), " +
                    "descsex VARCHAR(255), descskin VARCHAR(255), deschair VARCHAR(255), " +
                    "desc_approx_age VARCHAR(255), desc_approx_height_ft INTEGER, " +
                    "desc_approx_height_in INTEGER, desc_approx_weight INTEGER, descother VARCHAR(255), " +
                    "descmustache VARCHAR(255), descbeard VARCHAR(255), descgoatee VARCHAR(255), " +
                    "descglasses VARCHAR(255), descyamaca VARCHAR(255), service_comments VARCHAR(255), " +
                    "event_upload_status INTEGER, image_upload_status INTEGER, image_count INTEGER )";
            String sql1 = "CREATE TEMPORARY table TEMP_TS_EVENTS as SELECT * FROM TS_EVENTS";
            String sql2 = "DROP TABLE TS_EVENTS";
            // Columns are named so the copy does not depend on the old table's column order. Each
            // copied event's image_count is the number of names in its imgname, so pending images
            // are still sent; server_id and sub_server_id start empty. If the old table lacks a
            // listed column, the copy throws and the transaction rolls back.
            String sql4 = "INSERT INTO TS_EVENTS (id,stat,jid,lat,lng,event_dt,gps_dts,manner,imgname,imguid,full_addr,in_military,is_married,spouse_name,additional_copy,result11,date_affidavit_filed,person_served,title,affidavit_type,service_code,nonserve_comments,ident_method,ident_method_other,doc_post_location,doc_post_location_other,descsex,descskin,deschair,desc_approx_age,desc_approx_height_ft,desc_approx_height_in,desc_approx_weight,descother,descmustache,descbeard,descgoatee,descglasses,descyamaca,service_comments,event_upload_status,image_upload_status,image_count) SELECT id,stat,jid,lat,lng,event_dt,gps_dts,manner,imgname,imguid,full_addr,in_military,is_married,spouse_name,additional_copy,result11,date_affidavit_filed,person_served,title,affidavit_type,service_code,nonserve_comments,ident_method,ident_method_other,doc_post_location,doc_post_location_other,descsex,descskin,deschair,desc_approx_age,desc_approx_height_ft,desc_approx_height_in,desc_approx_weight,descother,descmustache,descbeard,descgoatee,descglasses,descyamaca,service_comments,event_upload_status,image_upload_status,length(imgname) - length(replace(imgname, ',', '')) + 1 as image_count FROM TEMP_TS_EVENTS ";
            String sql5 = "DROP TABLE TEMP_TS_EVENTS";

            Log.v("upgrade","we are here2");
            // The order matters: copy the rows out, drop the table, create the new table, copy the
            // rows back, then drop the copy. Doing the drop first would lose every event.
            sqLiteDatabase.execSQL(sql1);
            sqLiteDatabase.execSQL(sql2);
            sqLiteDatabase.execSQL(CREATE_TS_EVENTS_TABLE);
            sqLiteDatabase.execSQL(sql4);
            sqLiteDatabase.execSQL(sql5);
            // The version is stored inside the transaction, so it is rolled back with everything
            // else if a step fails.
            sqLiteDatabase.execSQL("PRAGMA user_version = " + DATABASE_VERSION);
            sqLiteDatabase.setTransactionSuccessful();
            Log.v("upgrade","we are hereX");
        }catch(Exception e) {
            Log.v("upgrade -e2", e.toString());

        }
        finally {
            sqLiteDatabase.endTransaction();
        }


    }


    /**
     * oldVersion and newVersion are ignored: every upgrade runs the full upgrade routine.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.v("upgradedb","upgrading....");
        upgrade(sqLiteDatabase);
    }
}
