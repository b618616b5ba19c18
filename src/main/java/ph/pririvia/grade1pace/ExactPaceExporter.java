/*
 * Builds a filled macro-enabled workbook from learner JSON. It reads a configuration asset and the
 * learner data, and turns them into per-sheet cell edits: school header fields, a roster split by
 * sex, and A–E ratings. It then unzips the template asset into memory and checks it. Each affected
 * worksheet XML is rewritten by regex, the workbook is set to recalculate on load, and every entry
 * is zipped to the destination. Data errors are thrown before the template is opened, and the
 * destination is only written once all patching has succeeded.
 */
package ph.pririvia.grade1pace;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native OOXML workbook patcher.
 *
 * Chooses the active class, maps learner sex to the matching workbook side,
 * preserves the worksheets, formulas and macros of the template, and writes
 * checked cell references into the PACE sheets.
 */
public final class ExactPaceExporter {
    private static final String TEMPLATE = "pace_template_v1_6.xlsm";
    /**
     * Group 1 is the attribute text containing the r="A1" style reference, group 2 is the
     * reference, and group 3 is the cell body, which is null for a self-closing cell.
     */
    private static final Pattern CELL=Pattern.compile("<c\\b([^>]*?\\br=\"([A-Z]+[0-9]+)\"[^>]*?)(?:\\s*/>|>(.*?)</c>)",Pattern.DOTALL);
    /**
     * A name's position plus one is the sheet number, used both as the edit key and as the
     * xl/worksheets/sheetN.xml file number.
     */
    private static final String[] ORDER={"SF9 Names","Setup & Guide","STUDENT NAMES","LEARNER'S PROGRESS REPORT","Lists","Reading-Literacy T1","Reading-Literacy T2","Reading-Literacy T3","PACE Reading-Literacy","Language T1","Language T2","Language T3","PACE Language","Mathematics T1","Mathematics T2","Mathematics T3","PACE Mathematics","GMRC T1","GMRC T2","GMRC T3","PACE GMRC","Makabansa T1","Makabansa T2","Makabansa T3","PACE Makabansa","Data & Summary"};
    private static final Map<String,Integer> SHEETS=new LinkedHashMap<>();
    static { for(int i=0;i<ORDER.length;i++) SHEETS.put(ORDER[i],i+1); }

    private ExactPaceExporter(){}

    /**
     * export reports 12, 38, 79 and 96 percent, in that order.
     */
    public interface Progress{void update(int percent,String message);}

    /**
     * Maps both Java null and JSONObject.NULL to an empty string.
     */
    private static String ds(Object v){return v==null||v==JSONObject.NULL?"":String.valueOf(v);}
    private static final class Learner{
        final String name,lrn,sex,age,birthdate; final JSONObject ratings;
        /**
         * Fields are trimmed and sex is upper-cased with Locale.ROOT, so "m" becomes "M"; ratings
         * stays null when absent or not an object.
         */
        Learner(JSONObject o){name=o.optString("name","").trim();lrn=o.optString("lrn","").trim();sex=o.optString("sex","").trim().toUpperCase(Locale.ROOT);age=o.optString("age","").trim();birthdate=o.optString("birthdate","").trim();ratings=o.optJSONObject("ratings");}
    }
    /**
     * Skips non-object entries and blank names, and throws, naming the learner, for any sex other
     * than MALE, M, FEMALE or F. Each side is capped at 50, so 51 males fail even with no females.
     */
    private static List<Learner> learners(JSONObject c) throws IOException{
        JSONArray a=c.optJSONArray("learners"); List<Learner> l=new ArrayList<>(); int male=0,female=0;
        if(a==null)return l;
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;Learner x=new Learner(o);if(x.name.isEmpty())continue;if(x.sex.equals("MALE")||x.sex.equals("M"))male++;else if(x.sex.equals("FEMALE")||x.sex.equals("F"))female++;else throw new IOException("Sex must be MALE or FEMALE: "+x.name);l.add(x);}
        if(male>50||female>50) throw new IOException("The template supports up to 50 male and 50 female learners.");
        return l;
    }

    /**
     * Returns the class whose id equals selectedClassId, otherwise falls back to the first class.
     */
    private static JSONObject activeClass(JSONObject root)throws IOException{
        JSONArray a=root.optJSONArray("classes");
        if(a==null||a.length()==0)throw new IOException("No class selected.");
        String id=root.optString("selectedClassId");
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&o.optString("id").equals(id))return o;}
        JSONObject o=a.optJSONObject(0);if(o==null)throw new IOException("Invalid class data.");return o;
    }

    /**
     * Sheet 2 receives the school and class header, and sheet 3 receives the roster. Config
     * lookups use getX, so a missing key throws JSONException and aborts the export.
     */
    private static Edits makeEdits(JSONObject root,JSONObject cfg) throws Exception{
        Edits e=new Edits(); JSONObject cls=activeClass(root),scl=root.optJSONObject("school");if(scl==null)scl=new JSONObject();
        e.put(2,"B4",scl.optString("region"));e.put(2,"B5",scl.optString("division"));e.put(2,"B6",scl.optString("district"));
        e.put(2,"B7",scl.optString("cityProvince"));e.put(2,"B8",scl.optString("school"));e.put(2,"B9",scl.optString("schoolId"));
        e.put(2,"B10",scl.optString("schoolYear"));e.put(2,"B14",cls.optString("gradeSection"));e.put(2,"B15",cls.optString("adviser"));

        List<Learner> learners=learners(cls),m=new ArrayList<>(),f=new ArrayList<>();
        // learners() already rejected other sex values, so anything not male here is female.
        for(Learner x:learners) if(x.sex.equals("MALE")||x.sex.equals("M"))m.add(x);else f.add(x);
        roster(e,m,"C","D","E","G");roster(e,f,"J","K","L","N");
        // Stores each learner's position within its own sex list. Identity keys keep two learners
        // with identical data distinct.
        Map<Learner,Integer> local=new IdentityHashMap<>();for(int i=0;i<m.size();i++)local.put(m.get(i),i);for(int i=0;i<f.size();i++)local.put(f.get(i),i);

        JSONArray subjects=cfg.getJSONArray("subjects");
        for(int si=0;si<subjects.length();si++){
            JSONObject s=subjects.getJSONObject(si);String subjectKey=s.getString("key");JSONArray items=s.getJSONArray("items");
            for(int ii=0;ii<items.length();ii++){
                JSONObject item=items.getJSONObject(ii);String itemId=item.getString("id");JSONArray slots=item.getJSONArray("slots");
                for(int sli=0;sli<slots.length();sli++){
                    JSONObject slot=slots.getJSONObject(sli);String skill=slot.getString("skill");JSONObject terms=slot.getJSONObject("terms");
                    Iterator<String> it=terms.keys();while(it.hasNext()){
                        String term=it.next();JSONObject t=terms.getJSONObject(term);Integer sheetNo=SHEETS.get(t.getString("sheet"));if(sheetNo==null)throw new IOException("Missing template sheet: "+t.getString("sheet"));
                        // The column is start_col shifted by index minus one; for example,
                        // start_col "Z" (26) with index 2 gives 27, which is "AA".
                        String col=colFromNumber(colNumber(t.getString("start_col"))+t.getInt("index")-1);int startRow=t.getInt("start_row");
                        for(Learner x:learners){
                            // Ratings are keyed term|subjectKey|itemId|skill; only a single letter
                            // A–E is written, and anything else leaves the cell untouched.
                            String ans="";if(x.ratings!=null)ans=x.ratings.optString(term+"|"+subjectKey+"|"+itemId+"|"+skill,"").toUpperCase(Locale.ROOT);if(!ans.matches("[A-E]"))continue;
                            // Female learners are placed 51 rows below the male block
                            Integer idxObj=local.get(x);if(idxObj==null)continue;int row=startRow+idxObj+(x.sex.equals("MALE")||x.sex.equals("M")?0:51);
                            // Each term's end_row bounds the block, so overflow throws instead of
                            // writing into neighbouring rows.
                            if(row>t.getInt("end_row"))throw new IOException("Rating row beyond allowed template range.");
                            e.put(sheetNo,col+row,ans);
                        }
                    }
                }
            }
        }
        return e;
    }
    /**
     * Roster rows start at 4, so the 50th learner lands on row 53. Age is written only if it
     * parses as a finite number, and the birthdate is written only as a date serial.
     */
    private static void roster(Edits e,List<Learner> list,String name,String lrn,String age,String dob){int base=3;for(int i=0;i<list.size();i++){int r=base+i+1;Learner x=list.get(i);e.put(3,name+r,x.name);e.put(3,lrn+r,x.lrn);e.num(3,age+r,x.age);e.serialDate(3,dob+r,x.birthdate);}}

    /**
     * Bijective base 26: "AB" gives 1*26+2=28, assuming upper-case letters.
     */
    private static int colNumber(String s){int n=0;for(int i=0;i<s.length();i++)n=n*26+(s.charAt(i)-'A'+1);return n;}
    /**
     * Inverse of colNumber: 28 becomes 27, whose remainder 1 gives 'B', then 0 gives 'A', so the
     * result is "AB". Zero or negative input gives an empty string.
     */
    private static String colFromNumber(int n){StringBuilder b=new StringBuilder();while(n>0){n--;b.insert(0,(char)('A'+(n%26)));n/=26;}return b.toString();}

    /**
     * Sheets are kept in ascending number order, and refs within a sheet keep insertion order; a
     * repeated ref replaces the earlier value. serialDate takes the first ten characters as strict
     * yyyy-MM-dd in UTC, keeps only serials from 1 to 99999 (1900-01-01 gives 2), and silently
     * drops anything unparsable.
     */
    private static final class Edits{
        final Map<Integer,Map<String,CellValue>> sheets=new TreeMap<>();
        private Map<String,CellValue> sheet(int n){Map<String,CellValue> m=sheets.get(n);if(m==null){m=new LinkedHashMap<>();sheets.put(n,m);}return m;}
        /**
         * Null or blank values are skipped, so an empty field never clears a template cell.
         */
        void put(int n,String ref,String v){if(v!=null&&!v.trim().isEmpty())sheet(n).put(ref,new CellValue(v,false));}
        /**
         * The original string is stored, not a reformatted double; "NaN" and "Infinity" parse but
         * are rejected.
         */
        void num(int n,String ref,String v){if(v!=null&&!v.trim().isEmpty()){try{double d=Double.parseDouble(v);if(!Double.isNaN(d)&&!Double.isInfinite(d))sheet(n).put(ref,new CellValue(v,true));}catch(NumberFormatException ignored){}}}
        // Excel serial date: days since 1899-12-30
        void serialDate(int n,String ref,String d){try{String iso=d.length()>=10?d.substring(0,10):d;SimpleDateFormat in=new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT);in.setLenient(false);in.setTimeZone(TimeZone.getTimeZone("UTC"));Date date=in.parse(iso);long serial=(date.getTime()-in.parse("1899-12-30").getTime())/86400000L;if(serial>0&&serial<100000)num(n,ref,Long.toString(serial));}catch(Exception ignored){}}
    }
    /**
     * number selects a plain <v> value, otherwise an inline string.
     */
    private static final class CellValue{final String text;final boolean number;CellValue(String t,boolean n){text=t;number=n;}}

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again.
     */
    private static String esc(String s){return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");}
    /**
     * Only cells that already exist in the template can be filled; no new cell elements are
     * created.
     */
    private static String patch(String xml,Map<String,CellValue> needed,String name)throws IOException{
        Map<String,CellValue> remaining=new HashMap<>(needed);Matcher m=CELL.matcher(xml);StringBuffer out=new StringBuffer(xml.length()+needed.size()*30);
        // An existing t type attribute is stripped before the new one is set. Text becomes an
        // inlineStr, so the shared strings table needs no change. quoteReplacement keeps any $ or
        // backslash in learner text literal.
        while(m.find()){String ref=m.group(2);CellValue v=remaining.remove(ref);if(v==null){m.appendReplacement(out,Matcher.quoteReplacement(m.group()));continue;}String body=m.group(3);if(body!=null&&body.contains("<f"))throw new IOException("Refusing to overwrite formula "+name+"!"+ref);String attrs=m.group(1).replaceAll("\\s+t=\"[^\"]*\"","");String repl=v.number?"<c"+attrs+"><v>"+esc(v.text)+"</v></c>":"<c"+attrs+" t=\"inlineStr\"><is><t xml:space=\"preserve\">"+esc(v.text)+"</t></is></c>";m.appendReplacement(out,Matcher.quoteReplacement(repl));}
        // Any requested ref that matched no cell throws, naming one of them.
        m.appendTail(out);if(!remaining.isEmpty())throw new IOException("Template is missing input cells in "+name+": "+remaining.keySet().iterator().next());return out.toString();
    }
    /**
     * The asset is a JavaScript assignment; the text after the first '=' is parsed as a JSON
     * object once a trailing ';' is removed.
     */
    private static JSONObject readConfig(Context ctx)throws Exception{try(InputStream in=ctx.getAssets().open("pace-config.js")){String s=new String(read(in),StandardCharsets.UTF_8).trim();int eq=s.indexOf('=');if(eq<0)throw new IOException("PACE configuration is missing.");s=s.substring(eq+1).trim();if(s.endsWith(";"))s=s.substring(0,s.length()-1);return new JSONObject(s);}}
    /**
     * Drains the stream to its end through a 64 KB buffer.
     */
    private static byte[] read(InputStream in)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)o.write(b,0,n);return o.toByteArray();}
    /**
     * Requires the sheet files 1 through 26, matching the 26 names in ORDER, plus the VBA project
     * and content types.
     */
    private static void validateWorkbook(Map<String,byte[]> files)throws IOException{byte[] wb=files.get("xl/workbook.xml");if(wb==null||!new String(wb,StandardCharsets.UTF_8).contains("Reading-Literacy T1"))throw new IOException("Unexpected Grade 1 PACE template.");if(!files.containsKey("xl/vbaProject.bin"))throw new IOException("VBA project missing from template.");if(!files.containsKey("[Content_Types].xml"))throw new IOException("Invalid macro-enabled XLSM template.");for(int i=1;i<=26;i++)if(!files.containsKey("xl/worksheets/sheet"+i+".xml"))throw new IOException("Template sheet "+i+" missing.");}

    public static void export(Context ctx,String learnerJson,OutputStream destination,Progress progress)throws Exception{
        JSONObject root=new JSONObject(learnerJson),cfg=readConfig(ctx);
        if(progress!=null)progress.update(12,"Preparing learner records and competency ratings");
        Edits edits=makeEdits(root,cfg);
        LinkedHashMap<String,byte[]> files=new LinkedHashMap<>();
        // Non-directory entries are read into insertion order, so the output zip keeps the
        // template's entry order.
        try(InputStream in=ctx.getAssets().open(TEMPLATE);ZipInputStream zin=new ZipInputStream(in)){ZipEntry e;while((e=zin.getNextEntry())!=null){if(!e.isDirectory())files.put(e.getName(),read(zin));zin.closeEntry();}}
        validateWorkbook(files);
        if(progress!=null)progress.update(38,"Writing ratings into the workbook");
        // Replacing an existing key keeps that entry in its original position.
        for(Map.Entry<Integer,Map<String,CellValue>> me:edits.sheets.entrySet()){String path="xl/worksheets/sheet"+me.getKey()+".xml";byte[] data=files.get(path);if(data==null)throw new IOException("Required template sheet missing: "+path);files.put(path,patch(new String(data,StandardCharsets.UTF_8),me.getValue(),path).getBytes(StandardCharsets.UTF_8));}
        if(progress!=null)progress.update(79,"Preserving formulas, workbook views and macros");
        // Adds fullCalcOnLoad only when calcPr exists and lacks it, so formulas recompute from the
        // new inputs when the file is opened.
        String wb=new String(files.get("xl/workbook.xml"),StandardCharsets.UTF_8);if(wb.contains("<calcPr ")&&!wb.contains("fullCalcOnLoad="))files.put("xl/workbook.xml",wb.replaceFirst("<calcPr ","<calcPr fullCalcOnLoad=\"1\" ").getBytes(StandardCharsets.UTF_8));
        // Closing the ZipOutputStream also closes the caller's destination stream.
        try(ZipOutputStream zout=new ZipOutputStream(destination)){for(Map.Entry<String,byte[]> e:files.entrySet()){zout.putNextEntry(new ZipEntry(e.getKey()));zout.write(e.getValue());zout.closeEntry();}zout.finish();}
        if(progress!=null)progress.update(96,"Validating workbook integrity");
    }
}
