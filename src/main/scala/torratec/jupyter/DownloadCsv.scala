/*
 * Pulls a Spark DataFrame's rows to the driver and writes them as CSV under the notebook server's
 * tmp/downloads folder. It then returns an HTML link to that file, built from the JupyterHub base
 * URL.
 */
package torratec.jupyter

import com.github.tototoshi.csv._
import com.twosigma.beakerx.mimetype.MIMEContainer

object DownloadCsv {
  def apply(df: org.apache.spark.sql.DataFrame): MIMEContainer = {
    val jupyterBaseUrl = System.getenv("JUPYTERHUB_BASE_URL")
    val fname = s"${System.currentTimeMillis()}_${scala.util.Random.nextInt(99999999)}.csv"

    val csvDir = "tmp/downloads"
    val filesUrl = s"${jupyterBaseUrl}user-redirect/files/${csvDir}/${fname}"

    val absOutPath = s"/opt/jupyter/notebooks/${csvDir}/${fname}"
    var rowNum = 0
    val writer = CSVWriter.open(absOutPath)
    // The header starts with an empty cell so it lines up with the zero-based row number written
    // before each data row.
    writer.writeRow(Array("") ++ df.columns)
    val localIter = df.toLocalIterator
    while (localIter.hasNext()) {
      val row = localIter.next
      writer.writeRow(Seq(rowNum) ++ row.toSeq)
      rowNum += 1
    }
    writer.close
    MIMEContainer.HTML(s"""<a target="_blank" href="$filesUrl">$filesUrl</a>""")
  }
}
