/*
 * Renders a Spark DataFrame as a standalone pivot-table HTML page. `apply` picks a file under
 * tmp/pivots and builds its URL from the JupyterHub base URL. `pivotUiCreateHtml` fills TEMPLATE's
 * three gaps: the kwArgs object, the bundled script, and the rows as CSV. It returns an iframe
 * pointing at that page.
 */
package torratec.jupyter

import com.github.tototoshi.csv._
import java.io._
import scala.io.Source
import scala.sys.process._
import org.apache.commons.text.StringEscapeUtils
import com.twosigma.beakerx.mimetype.MIMEContainer

object PivotUI {
  def apply(df: org.apache.spark.sql.DataFrame, kwArgs: Map[String, String] = Map()): MIMEContainer = {
    // The current millis plus a random int below 99999999 make the name, so two calls in the same
    // millisecond clash only if the random draw repeats.
    val fname = s"${System.currentTimeMillis()}_${scala.util.Random.nextInt(99999999)}.html"
    val pivotDir = "tmp/pivots"
    val jupyterBaseUrl = System.getenv("JUPYTERHUB_BASE_URL")
    val filesUrl = s"${jupyterBaseUrl}user/user-redirect/files"

    val absOutPath = s"/opt/jupyter/notebooks/${pivotDir}/${fname}"
    // Built from the same pivotDir and fname as absOutPath, so the iframe loads exactly the file
    // written to disk.
    val absOutUrl = s"${filesUrl}/${pivotDir}/${fname}"

    pivotUiCreateHtml(df, absOutPath, absOutUrl, kwArgs = kwArgs)
  }

  /**
   * Read once when the object is first used, then pasted unchanged into every page.
   */
  val jsBlock = Source.fromInputStream(getClass.getResourceAsStream("/pivotUi/pivot_block.js")).mkString
  /**
   * This marker appears three times in TEMPLATE, so splitting gives exactly four parts.
   * pivotUiCreateHtml destructures them, and adding or removing a marker makes that match throw a
   * MatchError.
   */
  val TEMPLATE_SPLIT = "#######"
  /**
   * In order, the gaps take the kwArgs object literal, the pivot_block.js code, and the CSV text
   * of the hidden #output div.
   */
  val TEMPLATE = s"""
<!DOCTYPE html>
<html>
    <head>
        <meta charset="UTF-8">
        <title>PivotTable.js</title>
        <!-- external libs from cdnjs -->
        <link rel="stylesheet" type="text/css" href="https://cdnjs.cloudflare.com/ajax/libs/c3/0.4.11/c3.min.css">
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/d3/3.5.5/d3.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/c3/0.4.11/c3.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/jquery/1.11.2/jquery.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/jqueryui/1.11.4/jquery-ui.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/jquery-csv/0.71/jquery.csv-0.71.min.js"></script>
        <script type="text/javascript" src="https://cdn.jsdelivr.net/npm/js-cookie@2/src/js.cookie.min.js"></script>
        <link rel="stylesheet" type="text/css" href="https://cdnjs.cloudflare.com/ajax/libs/pivottable/2.19.0/pivot.min.css">
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/pivottable/2.19.0/pivot.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/pivottable/2.19.0/d3_renderers.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/pivottable/2.19.0/c3_renderers.min.js"></script>
        <script type="text/javascript" src="https://cdnjs.cloudflare.com/ajax/libs/pivottable/2.19.0/export_renderers.min.js"></script>
        <style>
            body {font-family: Verdana;}
            .node {
              border: solid 1px white;
              font: 10px sans-serif;
              line-height: 12px;
              overflow: hidden;
              position: absolute;
              text-indent: 2px;
            }
            .c3-line, .c3-focused {stroke-width: 3px !important;}
            .c3-bar {stroke: white !important; stroke-width: 1;}
            .c3 text { font-size: 12px; color: grey;}
            .tick line {stroke: white;}
            .c3-axis path {stroke: grey;}
            .c3-circle { opacity: 1 !important; }
            .c3-xgrid-focus {visibility: hidden !important;}
        </style>
    </head>
    <body>
        <script type="text/javascript">
            var kwArgs = ${TEMPLATE_SPLIT};
${TEMPLATE_SPLIT}
        </script>
        <div id="pivot_ui"></div>
        <div id="output" style="display: none;">${TEMPLATE_SPLIT}</div>
    </body>
</html>
"""

  // Cell text goes into the page's hidden #output div as text, not markup; the page script reads it back unchanged
  private def escapeHtml(value: Any): Any =
    // Null stays null, and anything else is escaped as text; for example "a<b&c" becomes
    // "a&lt;b&amp;c".
    if (value == null) null else value.toString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  private def pivotUiCreateHtml(df: org.apache.spark.sql.DataFrame, outfilePath: String = "pivottablejs.html",
    url: String = "", width: String = "100%", height: String = "500",
    kwArgs: Map[String, String] = Map()): MIMEContainer = {

    val Array(firstHtmlPart, secondHtmlPart, thirdHtmlPart, fourthHtmlPart) = TEMPLATE.split(TEMPLATE_SPLIT)

    // Create initial state file
    val statePath = s"${outfilePath}.json"
    // A "{}" JSON file is created beside the page, named by adding .json to the HTML path; its
    // mode is set to 660 only after the page is written.
    new PrintWriter(statePath) { write("{}"); close }

    val outFile = new File(outfilePath)
    val writer = new PrintWriter(outFile)

    // Each entry becomes key: "value", with the value escaped for a JavaScript string. Map("title"
    // -> "a\"b") gives { title: "a\"b" }, and an empty map gives {}.
    val argsStr = kwArgs.map {case (k, v) => s""" $k: "${StringEscapeUtils.escapeEcmaScript(v)}" """}.mkString(",")
    val argsBlock = s"{${argsStr}}"

    // Write HTML header
    writer.write(firstHtmlPart)
    writer.write(argsBlock)
    writer.write(secondHtmlPart)
    // Write pivot_block.js
    writer.write(jsBlock)
    writer.write(thirdHtmlPart)

    // Add actual data
    val localIter = df.toLocalIterator
    // The CSV writer wraps the same PrintWriter, so the rows land between the third and fourth
    // template parts in write order.
    val csvWriter = CSVWriter.open(writer)
    var rowNum = 0
    // Only header cells and row values are escaped; the leading row counter is an Int and needs
    // none.
    csvWriter.writeRow((Array("") ++ df.columns).map(escapeHtml))
    while (localIter.hasNext()) {
      val row = localIter.next
      csvWriter.writeRow(Seq(rowNum) ++ row.toSeq.map(escapeHtml))
      rowNum += 1
    }

    // Write footer(closing html tags)
    writer.write(fourthHtmlPart)

    writer.close
    // `!!` runs chmod through scala.sys.process and throws if it exits with a nonzero code.
    s"chmod 660 ${statePath}" !!

    MIMEContainer.HTML(s"""
         |<h4>You should see a pivot chart below. If you cannot see it consider trusting this notebook
         | or viewing it in <a target="_blank" href="$url">this link</a>
         |<iframe src="$url" width="$width" height="$height"></iframe>""".stripMargin)
  }
}
