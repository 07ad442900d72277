package com.melraro.nms.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scales a stored image down to a preview that fits in {@link #PREVIEW_SIZE} pixels on each
 * side, keeping its proportions. The preview is encoded as PNG.
 */
public class ImageScale {

  private static final Logger log = LoggerFactory.getLogger(ImageScale.class);

  private static final int PREVIEW_SIZE = 100;

  /**
   * Returns the PNG preview of the image, or null if the data is not an image readable by
   * javax.imageio. Images already smaller than the preview are not enlarged.
   */
  public byte[] scaleImage(byte[] data) {
    if (data == null) {
      return null;
    }
    try {
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
      // ImageIO.read gives null when no installed reader recognises the bytes.
      if (image == null) {
        return null;
      }
      int width = image.getWidth();
      int height = image.getHeight();
      // For 300x150, min(100/300, 100/150) = 0.333 gives 100x50; the cap at 1.0 leaves a 40x20
      // image at 40x20.
      double factor = Math.min(1.0, Math.min((double) PREVIEW_SIZE / width, (double) PREVIEW_SIZE / height));
      // At least one pixel, since a zero size is refused by BufferedImage: 1000x2 scales to
      // 100x0.2, kept as 100x1.
      int scaledWidth = Math.max(1, (int) Math.round(width * factor));
      int scaledHeight = Math.max(1, (int) Math.round(height * factor));

      // ARGB keeps any transparency of the source.
      BufferedImage scaled = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = scaled.createGraphics();
      try {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, scaledWidth, scaledHeight, null);
      } finally {
        // Released even if drawing throws.
        graphics.dispose();
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(scaled, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      log.warn("error while scaling image", e);
      return null;
    }
  }
}
