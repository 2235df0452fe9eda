/*
 * Decodes an image once, from a file or a stream, and keeps whether decoding worked and the
 * image's pixel size. ImageIO.read returns null when no reader recognises the data. That case and
 * any IOException leave the helper invalid, with width and height 0.
 */
package blackboard.util.upload;

import blackboard.platform.log.LogServiceFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUploadHelper
{
  private boolean _valid = false;

  private int _width, _height;

  public ImageUploadHelper(File file)
  {
    try
    {
      BufferedImage img = ImageIO.read(file);
      _valid = (img == null) ? false : true;
      if (_valid)
      {
        _width = img.getWidth();
        _height = img.getHeight();
      }
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logDebug("Not able to read the image", e);
      _valid = false;
    }
  }

  public ImageUploadHelper(InputStream inputStream)
  {
    try
    {
      BufferedImage img = ImageIO.read(inputStream);
      _valid = (img == null) ? false : true;
      if (_valid)
      {
        _width = img.getWidth();
        _height = img.getHeight();
      }
    }
    catch (IOException e)
    {
      LogServiceFactory.getInstance().logDebug("Not able to read the image", e);
      _valid = false;
    }
  }

  public boolean isValidImageFile()
  {
    return _valid;
  }

  /**
   * Limits are inclusive: 800x600 fits 1024x768 and 1024x768 fits too. An invalid image counts as
   * 0x0, so check isValidImageFile first.
   */
  public boolean isImageWithinBounds(int widthLimit, int heightLimit)
  {
    return (_width <= widthLimit && _height <= heightLimit);
  }

  public int getImageHeight()
  {
    return _height;
  }

  public int getImageWidth()
  {
    return _width;
  }
}
