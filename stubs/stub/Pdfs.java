// Stand-in replacement for the driver service, used for running and testing the app here; this is
// not the real server. This file draws the PDFs it serves: documents from seed text, and signed
// bulletin copies with the driver's ink on the last page.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.json.JSONArray;

final class Pdfs {
  private static final float MARGIN = 50, WIDTH = PDRectangle.A4.getWidth() - 2 * MARGIN;
  /** Space kept free at the bottom of a bulletin's last page for the signature block. */
  private static final float SIGNATURE_SPACE = 200;
  private static final float BOX_X = MARGIN, BOX_Y = MARGIN, BOX_W = 260, BOX_H = 100;
  private static final PDFont REGULAR = new PDType1Font(FontName.HELVETICA);
  private static final PDFont BOLD = new PDType1Font(FontName.HELVETICA_BOLD);

  private Pdfs() {}

  /** A4 pages: the title in bold, then the body wrapped and flowing onto as many pages as needed. */
  static byte[] render(String title, String body, boolean signable) throws IOException {
    try (PDDocument document = new PDDocument()) {
      Writer writer = new Writer(document);
      writer.paragraph(BOLD, 16, title);
      writer.y -= 8;
      for (String paragraph : body.split("\n", -1)) writer.paragraph(REGULAR, 11, paragraph);
      if (signable && writer.y < MARGIN + SIGNATURE_SPACE) writer.page();
      writer.stream.close();
      return save(document);
    }
  }

  /** A copy of pdf with the ink strokes (0..1000, y down) in a box on the last page, plus the text. */
  static byte[] sign(byte[] pdf, JSONArray ink, String signedBy, String declaration) throws Exception {
    try (PDDocument document = Loader.loadPDF(pdf)) {
      PDPage page = document.getPage(document.getNumberOfPages() - 1);
      try (PDPageContentStream out = new PDPageContentStream(document, page,
          PDPageContentStream.AppendMode.APPEND, true, true)) {
        out.setStrokingColor(0.6f, 0.6f, 0.6f);
        out.setLineWidth(0.8f);
        out.addRect(BOX_X, BOX_Y, BOX_W, BOX_H);
        out.stroke();
        out.setStrokingColor(0.05f, 0.1f, 0.35f);
        out.setLineWidth(1.6f);
        out.setLineCapStyle(1);
        out.setLineJoinStyle(1);
        for (int s = 0; s < ink.length(); s++) {
          JSONArray stroke = ink.getJSONArray(s);
          for (int p = 0; p < stroke.length(); p++) {
            float x = BOX_X + stroke.getJSONArray(p).getInt(0) * BOX_W / 1000f;
            float y = BOX_Y + BOX_H - stroke.getJSONArray(p).getInt(1) * BOX_H / 1000f;
            if (p == 0) out.moveTo(x, y);
            else out.lineTo(x, y);
            if (stroke.length() == 1) out.lineTo(x + 0.5f, y);
          }
          out.stroke();
        }
        List<String> lines = wrap(REGULAR, 9, declaration);
        lines.add(signedBy);
        float y = BOX_Y + BOX_H + 12 + 12 * (lines.size() - 1);
        out.beginText();
        out.newLineAtOffset(MARGIN, y);
        for (int i = 0; i < lines.size(); i++) {
          boolean last = i == lines.size() - 1;
          out.setFont(last ? BOLD : REGULAR, last ? 10 : 9);
          out.showText(clean(lines.get(i)));
          out.newLineAtOffset(0, -12);
        }
        out.endText();
      }
      return save(document);
    }
  }

  private static byte[] save(PDDocument document) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    document.save(bytes);
    return bytes.toByteArray();
  }

  /** Replaces characters that WinAnsi (and so Standard 14 Helvetica) cannot encode. */
  static String clean(String text) {
    StringBuilder out = new StringBuilder();
    text.codePoints().forEach(c -> {
      String one = Character.isISOControl(c) ? " " : new String(Character.toChars(c));
      try {
        REGULAR.encode(one);
        out.append(one);
      } catch (Exception unencodable) {
        out.append('?');
      }
    });
    return out.toString();
  }

  private static float width(PDFont font, float size, String text) throws IOException {
    return font.getStringWidth(text) / 1000 * size;
  }

  private static List<String> wrap(PDFont font, float size, String text) throws IOException {
    List<String> lines = new ArrayList<>();
    String line = "";
    for (String word : clean(text).trim().split(" +")) {
      String joined = line.isEmpty() ? word : line + " " + word;
      if (!line.isEmpty() && width(font, size, joined) > WIDTH) {
        lines.add(line);
        line = word;
      } else {
        line = joined;
      }
    }
    lines.add(line);
    return lines;
  }

  /** Writes lines top-down and starts a new page when the bottom margin is reached. */
  private static final class Writer {
    final PDDocument document;
    PDPageContentStream stream;
    float y;

    Writer(PDDocument document) throws IOException {
      this.document = document;
      page();
    }

    void page() throws IOException {
      if (stream != null) stream.close();
      PDPage page = new PDPage(PDRectangle.A4);
      document.addPage(page);
      stream = new PDPageContentStream(document, page);
      y = page.getMediaBox().getHeight() - MARGIN;
    }

    void paragraph(PDFont font, float size, String text) throws IOException {
      float leading = size * 1.5f;
      for (String line : wrap(font, size, text)) {
        if (y - leading < MARGIN) page();
        y -= leading;
        if (line.isEmpty()) continue;
        stream.beginText();
        stream.setFont(font, size);
        stream.newLineAtOffset(MARGIN, y);
        stream.showText(line);
        stream.endText();
      }
    }
  }
}
