/*
 * Checks that PivotUI writes a pivot page under the notebooks pivots folder and returns HTML whose
 * src points at it through the hub's user-redirect path. It also checks that an empty JSON state
 * file is created beside the page.
 */
package torratec.jupyter

import java.nio.file.{Files, Paths}
import java.nio.file.attribute.PosixFilePermissions
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PivotUITest {
  @Test def writesPivotPageAndStateFile(): Unit = {
    val spark = SparkSession.builder.master("local[1]").getOrCreate()
    val df = spark.createDataFrame(Seq(("Rome", 20), ("Paris", 10), ("<Oslo & Bergen>", 5))).toDF("city", "sales")
    Files.createDirectories(Paths.get("/opt/jupyter/notebooks/tmp/pivots"))

    val html = PivotUI(df, Map("rendererName" -> "Heatmap", "rows" -> "city")).data
    val src = """src="([^"]+)"""".r.findFirstMatchIn(html).get.group(1)
    val name = src.stripPrefix(s"${System.getenv("JUPYTERHUB_BASE_URL")}user/user-redirect/files/tmp/pivots/")
    assertTrue(name.matches("""\d+_\d+\.html"""), src)
    val page = Paths.get(s"/opt/jupyter/notebooks/tmp/pivots/$name")
    val text = new String(Files.readAllBytes(page), "UTF-8")
    // The kwArgs map is rendered into the page as a JavaScript object literal with quoted string
    // values.
    assertTrue(text.contains("""var kwArgs = { rendererName: "Heatmap" , rows: "city" };"""), text)
    assertTrue(text.contains(PivotUI.jsBlock) && PivotUI.jsBlock.contains("pivotUI("), text)
    // The data is embedded as CSV in a hidden div, with the HTML special characters in values
    // escaped.
    assertTrue(text.contains("<div id=\"output\" style=\"display: none;\">,city,sales\r\n0,Rome,20\r\n1,Paris,10\r\n2,&lt;Oslo &amp; Bergen&gt;,5\r\n</div>"), text)
    val state = Paths.get(s"$page.json")
    assertEquals("{}", new String(Files.readAllBytes(state), "UTF-8"))
    // The state file is readable and writable by owner and group only.
    assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(state)))
  }
}
