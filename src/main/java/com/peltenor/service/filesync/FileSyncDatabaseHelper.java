/*
 * Defines and seeds the on-device SQLite schema for a file-sync store. The schema holds folders
 * paired with a remote name and a sync type, files inside those folders with revision, hash, size,
 * incomplete and deleted flags, and link tables that tie folders to applications and to MIME
 * types. Android's SQLiteOpenHelper owns the lifecycle: the constructor records only the file name
 * and version. The first call that opens the database finds an empty file and runs onCreate, which
 * plays the table and index statements first and the MIME seed rows second. Later opens of a file
 * already at dbVersion run neither array.
 */
package com.peltenor.service.filesync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema rules beyond the statements themselves: a folder name may appear once per sync_type,
 * because the unique index covers that pair, so inserting the same pair twice fails.
 * folder_to_apps and folder_to_mime have no key or unique index, so the same link can be stored
 * more than once, and a join through them then returns repeated rows. The ON DELETE and ON UPDATE
 * CASCADE clauses act only on connections where SQLite foreign key enforcement is on, and this
 * class does not switch it on.
 */
public class FileSyncDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Written into the database file's user_version once onCreate succeeds. On each open, a stored
     * value below this number triggers onUpgrade, and the inherited onDowngrade throws when the
     * stored value is higher, so this number may only grow. For example, a file created at 1 and
     * opened by a build that sets 2 goes through onUpgrade(db, 1, 2).
     */
    private final static int dbVersion = 1;
    /**
     * File name handed to SQLiteOpenHelper, which resolves it inside the app's private databases
     * directory. Every helper instance built with this name opens the same file, so all instances
     * share one set of tables.
     */
    private static String databaseName = "filesync.db";


    /**
     * Run in array order by onCreate on a new, empty file. Each CREATE INDEX follows its own table
     * and lacks IF NOT EXISTS, so replaying the array on an existing database would throw at the
     * first index even though the tables are skipped. files names mime_types before that table is
     * declared, which SQLite accepts because foreign key targets are checked only when rows
     * change. The _id columns are INT, not INTEGER, so they are not rowid aliases and get no
     * automatic value: each insert must supply _id or NOT NULL rejects it.
     */
    private final static String[] createStatements = {
            "CREATE TABLE IF NOT EXISTS [folders] ( [_id] INT NOT NULL, [folder_name] TEXT NOT NULL, [remote_name] TEXT NOT NULL, [sync_type] INT NOT NULL DEFAULT(0), [last_sync] TIMESTAMP NULL DEFAULT NULL, CONSTRAINT [sqlite_autoindex_folders_1] PRIMARY KEY ([_id]));",
            "CREATE UNIQUE INDEX [idx_folder_sync] ON [folders] ([folder_name] ASC, [sync_type] ASC);",

            "CREATE TABLE IF NOT EXISTS [files] ( [_id] INT NOT NULL, [folder_id] INT NOT NULL CONSTRAINT [fk_files_folders] REFERENCES [folders]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, [file_path] TEXT NOT NULL, [remote_path] TEXT NOT NULL, [rev] TEXT NULL DEFAULT NULL, [hash] TEXT NULL DEFAULT NULL, [bytes] BIGINT NOT NULL DEFAULT(0), [modified] TIMESTAMP NULL DEFAULT NULL, [incomplete] INT NOT NULL DEFAULT(0), [mime_id] INT NOT NULL CONSTRAINT [fk_files_mime] REFERENCES [mime_types]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, [deleted] INT NOT NULL DEFAULT(0), [sync_type] INT NOT NULL DEFAULT(0), CONSTRAINT [sqlite_autoindex_files_1] PRIMARY KEY ([_id]));",
            "CREATE INDEX [idx_files_name] ON [files] ([file_path], [folder_id], [_id]);",

            "CREATE TABLE IF NOT EXISTS [applications] ( [_id] INT NOT NULL, [app_name] TEXT NOT NULL, CONSTRAINT [sqlite_autoindex_apps_1] PRIMARY KEY ([_id]));",

            "CREATE TABLE IF NOT EXISTS [folder_to_apps] ( [app_id] INT NOT NULL CONSTRAINT [fk_apps] REFERENCES [applications]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, [folder_id] INT NOT NULL CONSTRAINT [fk_apps_folders] REFERENCES [folders]([_id]) ON DELETE CASCADE ON UPDATE CASCADE);",

            "CREATE TABLE IF NOT EXISTS [mime_types] ( [_id] INT NOT NULL, [mime_type] TEXT NOT NULL, [extensions] TEXT NULL DEFAULT NULL, CONSTRAINT [sqlite_autoindex_mime_types_1] PRIMARY KEY ([_id]));",
            "CREATE INDEX [idx_mime_type_name] ON [mime_types] ([mime_type], [_id]);",

            "CREATE TABLE IF NOT EXISTS [folder_to_mime] ( [folder_id] INT NOT NULL CONSTRAINT [fk_mime_folders] REFERENCES [folders]([_id]) ON DELETE CASCADE ON UPDATE CASCADE, [mime_id] INT NOT NULL CONSTRAINT [fk_mime_types] REFERENCES [mime_types]([_id]) ON DELETE CASCADE ON UPDATE CASCADE);",

    };

    /**
     * Run by onCreate after createStatements, because these rows go into mime_types. The leading
     * DELETE empties the table, so the inserts below form the whole list, and each row sets its
     * _id explicitly from 1 to 157, as the INT primary key requires. files.mime_id stores these
     * numbers, so renumbering a row would leave existing file rows pointing at a different type.
     * extensions holds comma-separated names without dots. Neither column is unique: 'mpg' is in
     * both id 67 (audio/mpeg) and id 113 (video/mpeg), and 'xpm' is in 95 and 96, so a lookup by
     * extension can match several rows.
     */
    private final static String[] mimeTypeSeeds = {
            "DELETE FROM [mime_types];",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ai', 'application/postscript', 1);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ez', 'application/andrew-inset', 2);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('atom', 'application/atom+xml', 3);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('hqx', 'application/mac-binhex40', 4);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('cpt', 'application/mac-compactpro', 5);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mathml', 'application/mathml+xml', 6);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('doc,docx', 'application/msword', 7);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('bin,class,dll,dmg,dms,exe,lha,lzh,so,dbf', 'application/octet-stream', 8);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('oda', 'application/oda', 9);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ogg', 'application/ogg', 10);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pdf', 'application/pdf', 11);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('eps,ps', 'application/postscript', 12);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rdf', 'application/rdf+xml', 13);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('smi,smil', 'application/smil', 14);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('gram', 'application/srgs', 15);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('grxml', 'application/srgs+xml', 16);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mif', 'application/vnd.mif', 17);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xul', 'application/vnd.mozilla.xul+xml', 18);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xls,xlsx', 'application/vnd.ms-excel', 19);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ppt', 'application/vnd.ms-powerpoint', 20);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rm', 'application/vnd.rn-realmedia', 21);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wbxml', 'application/vnd.wap.wbxml', 22);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wmlc', 'application/vnd.wap.wmlc', 23);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wmlsc', 'application/vnd.wap.wmlscriptc', 24);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('vxml', 'application/voicexml+xml', 25);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('bcpio', 'application/x-bcpio', 26);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('vcd', 'application/x-cdlink', 27);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pgn', 'application/x-chess-pgn', 28);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('cpio', 'application/x-cpio', 29);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('csh', 'application/x-csh', 30);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('dcr,dir,dxr', 'application/x-director', 31);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('dvi', 'application/x-dvi', 32);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('spl', 'application/x-futuresplash', 33);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('gtar', 'application/x-gtar', 34);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('hdf', 'application/x-hdf', 35);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('jnlp', 'application/x-java-jnlp-file', 36);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('js', 'application/x-javascript', 37);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('skd,skm,skp,skt', 'application/x-koan', 38);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('latex', 'application/x-latex', 39);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('cdf,nc', 'application/x-netcdf', 40);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('sh', 'application/x-sh', 41);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('shar', 'application/x-shar', 42);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('swf', 'application/x-shockwave-flash', 43);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('sit', 'application/x-stuffit', 44);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('sv4cpio', 'application/x-sv4cpio', 45);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('sv4crc', 'application/x-sv4crc', 46);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('tar', 'application/x-tar', 47);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('tcl', 'application/x-tcl', 48);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('tex', 'application/x-tex', 49);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('texi', 'application/x-texinfo', 50);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('texinfo', 'application/x-texinfo', 51);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('roff,t,tr', 'application/x-troff', 52);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('man', 'application/x-troff-man', 53);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('me', 'application/x-troff-me', 54);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ms', 'application/x-troff-ms', 55);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ustar', 'application/x-ustar', 56);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('src', 'application/x-wais-source', 57);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xht', 'application/xhtml+xml', 58);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xhtml', 'application/xhtml+xml', 59);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xml,xsl', 'application/xml', 60);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('dtd', 'application/xml-dtd', 61);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xslt', 'application/xslt+xml', 62);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('zip', 'application/zip', 63);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('au,snd', 'audio/basic', 64);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('kar,mid,midi', 'audio/midi', 65);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('m4a,m4b,m4p', 'audio/mp4a-latm', 66);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mp2,mp3,mpga,mpe,mpg', 'audio/mpeg', 67);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('aif,aifc,aiff', 'audio/x-aiff', 68);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('m3u', 'audio/x-mpegurl', 69);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ra,ram', 'audio/x-pn-realaudio', 70);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wav', 'audio/x-wav', 71);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pdb', 'chemical/x-pdb', 72);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xyz', 'chemical/x-xyz', 73);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('bmp', 'image/bmp', 74);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('cgm', 'image/cgm', 75);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('gif', 'image/gif', 76);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ief', 'image/ief', 77);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('jp2', 'image/jp2', 78);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('jpe,jpeg,jpg', 'image/jpeg', 79);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pct,pic,pict', 'image/pict', 80);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('png', 'image/png', 81);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('svg', 'image/svg+xml', 82);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('tif,tiff', 'image/tiff', 83);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('djv,djvu', 'image/vnd.djvu', 84);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wbmp', 'image/vnd.wap.wbmp', 85);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ras', 'image/x-cmu-raster', 86);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ico', 'image/x-icon', 87);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mac,pnt,pntg', 'image/x-macpaint', 88);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pnm', 'image/x-portable-anymap', 89);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pbm', 'image/x-portable-bitmap', 90);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('pgm', 'image/x-portable-graymap', 91);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ppm', 'image/x-portable-pixmap', 92);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('qti,qtif', 'image/x-quicktime', 93);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rgb', 'image/x-rgb', 94);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xbm,xpm', 'image/x-xbitmap', 95);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xpm', 'image/x-xpixmap', 96);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('xwd', 'image/x-xwindowdump', 97);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('iges,igs', 'model/iges', 98);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mesh,msh,silo', 'model/mesh', 99);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('vrml,wrl', 'model/vrml', 100);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ics,ifb', 'text/calendar', 101);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('css', 'text/css', 102);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('htm,html', 'text/html', 103);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('asc,txt,bas,bat', 'text/plain', 104);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rtx', 'text/richtext', 105);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rtf', 'text/rtf', 106);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('sgm,sgml', 'text/sgml', 107);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('tsv', 'text/tab-separated-values', 108);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wml', 'text/vnd.wap.wml', 109);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wmls', 'text/vnd.wap.wmlscript', 110);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('etx', 'text/x-setext', 111);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mp4', 'video/mp4', 112);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mpe,mpeg,mpg', 'video/mpeg', 113);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mov,qt', 'video/quicktime', 114);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('m4u,mxu', 'video/vnd.mpegurl', 115);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('dif,dv', 'video/x-dv', 116);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('m4v', 'video/x-m4v', 117);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('avi', 'video/avi', 118);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('movie', 'video/x-sgi-movie', 119);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ice', 'x-conference/x-cooltalk', 120);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('jar,ear,war', 'application/java-archive', 121);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('java', 'text/x-java-source', 122);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('rar', 'application/x-rar-compressed', 123);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ttf', 'font/ttf', 124);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('3gp', 'video/3gp', 125);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('3gpp', 'audio/3gp', 126);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('7z', 'application/x-7z-compressed', 127);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('aac', 'audio/aac', 128);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('asf', 'video/x-ms-asf', 129);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('cdr', 'application/x-cdr', 130);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('chm', 'application/chm', 131);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('csv', 'text/comma-separated-values', 132);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('flv', 'video/x-flv', 133);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('gsd,gsm', 'audio/gsm', 134);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('json', 'application/json', 135);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('mdb', 'application/mdb', 136);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('msi', 'application/msi', 137);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('oda', 'application/oda', 138);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odb', 'application/vnd.oasis.opendocument.database', 139);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odc', 'application/vnd.oasis.opendocument.chart', 140);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odf', 'application/vnd.oasis.opendocument.formula', 141);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odg', 'application/vnd.oasis.opendocument.graphics', 142);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odi', 'application/vnd.oasis.opendocument.image', 143);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odm', 'application/vnd.oasis.opendocument.text-master', 144);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odp', 'application/vnd.oasis.opendocument.presentation', 145);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ods', 'application/vnd.oasis.opendocument.spreadsheet', 146);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('odt', 'application/vnd.oasis.opendocument.text', 147);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('otg', 'application/vnd.oasis.opendocument.graphics-template', 148);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('oth', 'application/vnd.oasis.opendocument.text-web', 149);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('otp', 'application/vnd.oasis.opendocument.presentation-template', 150);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ots', 'application/vnd.oasis.opendocument.spreadsheet-template', 151);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('ott', 'application/vnd.oasis.opendocument.text-template', 152);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('oxt', 'application/vnd.openofficeorg.extension', 153);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('vob', 'video/dvd', 154);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('wmv', 'video/x-ms-wmv', 155);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('fb2', 'application/x-fb2', 156);",
            "INSERT INTO [mime_types] ([extensions],[mime_type],[_id]) VALUES ('epub', 'application/epub+zip', 157);",
    };

    /**
     * Stores the name and version only; the file is neither created nor opened until a caller
     * first asks the helper for a database. Passing null as the CursorFactory makes queries return
     * the framework's default cursor type.
     */
    public FileSyncDatabaseHelper(Context context) {
        // SQLiteOpenHelper rejects a version below 1 with an IllegalArgumentException, so
        // dbVersion must stay at 1 or above.
        super(context, databaseName, null, dbVersion);
    }

    /**
     * The helper calls this once, when the opened file reports user_version 0, and runs it inside
     * one transaction together with setting the version to dbVersion. If any statement throws, the
     * transaction rolls back and the version stays 0, so the next open starts onCreate again from
     * an empty file rather than from a partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Tables and indexes go first, since the seed inserts below target mime_types and would
        // fail before it exists.
        for (String statement : createStatements) {
            // execSQL runs exactly one statement per call, which is why each array element holds a
            // single statement. A syntax or constraint error throws an SQLException, which ends
            // the loop and, through the helper's transaction, undoes the tables already created.
            database.execSQL(statement);
        }
        // On a new file the DELETE at the head of the seeds finds nothing to remove, so the table
        // ends up holding exactly the 157 inserted rows.
        for (String statement : mimeTypeSeeds) {
            // Each insert supplies all three columns, so none relies on a default. A repeated _id
            // within the list would raise a primary key violation and abort the whole onCreate.
            database.execSQL(statement);
        }
    }

    /**
     * Called only when the file's stored version is below dbVersion, with oldVersion taken from
     * the file and newVersion equal to dbVersion. The body runs no statements, so the tables and
     * seed rows stay as they are, while the helper still writes the new version number once this
     * returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

}
