/*
 * Loads every frame of an image bundle, a resource named after the constructor argument. The
 * resource holds one unsigned byte with the frame count, then for each frame a signed short data
 * length, eight unsigned header bytes and the encoded image data, which goes to Image.createImage.
 * After each frame the loader updates GameMidlet's loadedCount and totalImages, repaints
 * loadingCanvas at once and pauses 10 ms. Any exception ends loading quietly and leaves the later
 * frames null, which getFrameImage reports as a null image; a failure before the count is read
 * leaves frames itself null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ImageBank {
   private StringBuffer pathBuilder;
   ImageFrame[] frames;

   ImageBank(String name) {
      System.err.println("ImageBank.ImageBank() - in");
      this.pathBuilder = new StringBuffer();

      try {
         this.pathBuilder.setLength(0);
         this.pathBuilder.append("/");
         this.pathBuilder.append(name);
         this.pathBuilder.append(".bin");
         // The leading slash makes the path absolute, so the class used for the lookup does not
         // change which file is found. A missing resource gives a null stream, and the first read
         // then throws into the catch below.
         InputStream stream = this.pathBuilder.getClass().getResourceAsStream(this.pathBuilder.toString());
         DataInputStream dataStream = new DataInputStream(stream);
         int count = dataStream.readUnsignedByte();
         GameMidlet.loadedCount = 0;
         GameMidlet.totalImages = count;
         this.frames = new ImageFrame[count];

         for(int i = 0; i < count; ++i) {
            this.frames[i] = this.new ImageFrame(stream, dataStream, -1);
            ++GameMidlet.loadedCount;
            // loadedCount and totalImages drive a progress repaint after every frame, so
            // loadingCanvas must be set before construction.
            GameMidlet.loadingCanvas.repaint();
            GameMidlet.loadingCanvas.serviceRepaints();

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }

         stream.close();
      } catch (Exception e) {
      }

      System.err.println("ImageBank.ImageBank() - out");
   }

   void release() {
      for(int i = 0; i < this.frames.length; ++i) {
         if (this.frames[i] != null) {
            this.frames[i].image = null;
            this.frames[i] = null;
         }
      }

      this.pathBuilder = null;
      System.gc();
   }

   Image getFrameImage(int index) {
      return this.frames[index] == null ? null : this.frames[index].image;
   }

   class ImageFrame {
      Image image;
      int frameWidth;
      int frameHeight;
      int offsetX;
      int offsetY;
      int pivotX;
      int pivotY;
      int duration;
      int flags;
      int index;

      // a length of -1 means the data length is read from the stream
      ImageFrame(InputStream stream, DataInputStream dataStream, int length) throws Exception {
         // readShort is signed, so a stored length above 32767 comes out negative and the array
         // allocation throws, which ends the whole load.
         byte[] data = new byte[length == -1 ? dataStream.readShort() : length];
         this.frameWidth = dataStream.readUnsignedByte();
         this.frameHeight = dataStream.readUnsignedByte();
         this.offsetX = dataStream.readUnsignedByte();
         this.offsetY = dataStream.readUnsignedByte();
         this.pivotX = dataStream.readUnsignedByte();
         this.pivotY = dataStream.readUnsignedByte();
         this.duration = dataStream.readUnsignedByte();
         this.flags = dataStream.readUnsignedByte();
         dataStream.readFully(data);
         this.image = Image.createImage(data, 0, data.length);
      }
   }
}
