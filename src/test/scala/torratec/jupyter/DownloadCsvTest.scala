/*
 * Checks that DownloadCsv saves a DataFrame as a CSV file in the notebooks downloads folder and
 * returns HTML whose link, after the hub base URL and redirect prefix are stripped, names a
 * digits_digits.csv file.
 */
package torratec.jupyter

import java.nio.file.{Files, Paths}
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DownloadCsvTest {
  @Test def writesCsvAndLinksToIt(): Unit = {
    val spark = SparkSession.builder.master("local[1]").getOrCreate()
    val df = spark.createDataFrame(Seq(("a,\"b", 1), ("c", 2))).toDF("name", "n")
    Files.createDirectories(Paths.get("/opt/jupyter/notebooks/tmp/downloads"))

    val html = DownloadCsv(df).data
    val link = """href="([^"]+)"""".r.findFirstMatchIn(html).get.group(1)
    val name = link.stripPrefix(s"${System.getenv("JUPYTERHUB_BASE_URL")}user-redirect/files/tmp/downloads/")
    assertTrue(name.matches("""\d+_\d+\.csv"""), link)
    val csv = new String(Files.readAllBytes(Paths.get(s"/opt/jupyter/notebooks/tmp/downloads/$name")), "UTF-8")
    // The row index leads each line under an empty header, rows end in CRLF, and the value holding
    // a comma and a quote is wrapped in quotes with its quote doubled.
    assertEquals(",name,n\r\n0,\"a,\"\"b\",1\r\n1,c,2\r\n", csv)
  }
}
