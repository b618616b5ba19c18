/*
 * Checks the exporter that fills the bundled xlsm template. Records JSON with one selected class
 * is exported into a byte stream, and the result is unzipped into a map from entry name to bytes.
 * Single cells are then cut out of the sheet XML by regex and compared with inline-string or
 * number markup. A second test checks the exact IOException message for records the template
 * cannot hold.
 */
package ph.pririvia.grade1pace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExactPaceExporterTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The LRN is a fixed prefix plus the name's length, so a 13-character name gets 123456789013,
   * which is what D5 is checked against. When ratings is null, put leaves the key out.
   */
  private static JSONObject learner(String name, String sex, JSONObject ratings) throws Exception {
    return new JSONObject().put("name", name).put("lrn", "1234567890" + name.length()).put("sex", sex)
        .put("age", "7").put("birthdate", "2019-03-15").put("ratings", ratings);
  }

  private static JSONObject records(JSONArray learners) throws Exception {
    JSONObject school = new JSONObject().put("region", "Region IV-A").put("school", "Pag-asa Elementary School");
    JSONObject cls = new JSONObject().put("id", "c1").put("gradeSection", "Grade 1 - Sampaguita")
        .put("adviser", "Ana Cruz").put("learners", learners);
    // selectedClassId names the only class, c1, which is the one the exporter must fill.
    return new JSONObject().put("school", school).put("classes", new JSONArray().put(cls)).put("selectedClassId", "c1");
  }

  private static Map<String, byte[]> unzip(InputStream in) throws Exception {
    Map<String, byte[]> files = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(in)) {
      // readAllBytes stops at the end of the current entry, so each map value holds exactly one
      // file's content.
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) files.put(e.getName(), zip.readAllBytes());
    }
    return files;
  }

  /** The whole cell element with reference ref in sheet n. */
  private static String cell(Map<String, byte[]> files, int n, String ref) {
    String xml = new String(files.get("xl/worksheets/sheet" + n + ".xml"), StandardCharsets.UTF_8);
    // Lazy matching ends the element at its own /> or at the first </c>, so a match never runs
    // into the next cell. The quote after ref keeps "C5" from matching "C55".
    Matcher m = Pattern.compile("<c r=\"" + ref + "\"[^>]*?(/>|>.*?</c>)").matcher(xml);
    assertTrue("no cell " + ref, m.find());
    return m.group();
  }

  /**
   * The markup an inline-string cell must contain, with whitespace preserved.
   */
  private static String text(String value) { return "<is><t xml:space=\"preserve\">" + value + "</t></is>"; }

  @Test public void fillsTheTemplateWithTheSelectedClass() throws Exception {
    // Sex is given as MALE, F and M, so the exporter must accept both spellings. The two males
    // fill rows 4 and 5 in the given order, and the one female goes to the female block.
    JSONArray learners = new JSONArray()
        .put(learner("Bautista, Jose", "MALE", new JSONObject().put("T3|math|operations|subtract", "c")))
        .put(learner("Reyes, Maria", "F", new JSONObject().put("T1|reading|phonics|letters", "A")))
        .put(learner("Santos, Paolo", "M", new JSONObject().put("T1|reading|phonics|decode", "B")
            .put("T1|reading|phonics|letters", "AB")));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExactPaceExporter.export(context, records(learners).toString(), out, null);
    Map<String, byte[]> files = unzip(new ByteArrayInputStream(out.toByteArray()));

    assertTrue(cell(files, 2, "B8").contains(text("Pag-asa Elementary School")));
    assertTrue(cell(files, 2, "B14").contains(text("Grade 1 - Sampaguita")));
    assertTrue(cell(files, 3, "C4").contains(text("Bautista, Jose")));
    assertTrue(cell(files, 3, "C5").contains(text("Santos, Paolo")));
    assertTrue(cell(files, 3, "D5").contains(text("123456789013")));
    // E4 and G4 are checked as plain number values, unlike the name and LRN cells, which are
    // inline strings.
    assertTrue(cell(files, 3, "E4").contains("<v>7</v>"));
    assertTrue(cell(files, 3, "G4").contains("<v>43539</v>"));
    assertTrue(cell(files, 3, "J4").contains(text("Reyes, Maria")));
    // Only two males exist, so the template's row 6 cell stays as an empty self-closing element.
    assertEquals("<c r=\"C6\"/>", cell(files, 3, "C6"));
    // Reading-Literacy T1 is sheet 6: the female learner sits 51 rows below the male block.
    assertTrue(cell(files, 6, "D5").contains(text("B")));
    assertTrue(cell(files, 6, "C55").contains(text("A")));
    // That learner's letters rating was AB, not a single letter, and the cell is expected to stay
    // empty.
    assertEquals("<c r=\"C5\"/>", cell(files, 6, "C5"));
    // Mathematics T3 is sheet 16; subtract is its fourth slot, column F.
    assertTrue(cell(files, 16, "F4").contains(text("C")));
    // fullCalcOnLoad asks the spreadsheet application to recalculate every formula when the file
    // opens, so formulas over the filled cells show current values.
    assertTrue(new String(files.get("xl/workbook.xml"), StandardCharsets.UTF_8).contains("fullCalcOnLoad=\"1\""));
    try (InputStream template = context.getAssets().open("pace_template_v1_6.xlsm")) {
      // The macro project must come through byte for byte from the asset template.
      assertArrayEquals(unzip(template).get("xl/vbaProject.bin"), files.get("xl/vbaProject.bin"));
    }
  }

  /**
   * Only an IOException counts as a refusal; any other exception fails the test, and the message
   * must match exactly.
   */
  private void assertRefused(JSONObject records, String message) throws Exception {
    try {
      ExactPaceExporter.export(context, records.toString(), new ByteArrayOutputStream(), null);
      fail("exported: " + message);
    } catch (java.io.IOException refused) {
      assertEquals(message, refused.getMessage());
    }
  }

  @Test public void refusesRecordsTheTemplateCannotHold() throws Exception {
    assertRefused(records(new JSONArray().put(learner("Cruz, Lito", "X", null))), "Sex must be MALE or FEMALE: Cruz, Lito");
    JSONArray boys = new JSONArray();
    // 51 male learners is one more than the 50 the template holds for each sex.
    for (int i = 0; i < 51; i++) boys.put(learner("Boy " + i, "MALE", null));
    assertRefused(records(boys), "The template supports up to 50 male and 50 female learners.");
    // Records with no selectedClassId and an empty class list are refused before any learner is
    // checked.
    assertRefused(new JSONObject().put("classes", new JSONArray()), "No class selected.");
  }
}
