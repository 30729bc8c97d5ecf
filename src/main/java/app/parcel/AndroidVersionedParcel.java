/*
 * Adapts an Android Parcel to the VersionedParcel format. Each field is written as a header
 * holding its total length and its id, followed by its value. On reading, headers are skipped
 * until the wanted id is found. A writer calls setOutputField, then writes the value; closeField,
 * or the next setOutputField, patches the length into the header. Reading tracks mReadOffset and
 * mReadFieldId within the window from mOffset to mEnd. Sub-parcels share the same Parcel and
 * caches but narrow that window.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.versionedparcelable.VersionedParcel;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public final class AndroidVersionedParcel extends VersionedParcel {
   /**
    * -1 means no field is open, so closeField does nothing.
    */
   public int mCurrentField = -1;
   public int mReadFieldId = -1;
   public final int mEnd;
   public final int mOffset;
   public int mReadOffset;
   public final Parcel mParcel;
   public final String mPrefix;
   /**
    * Maps each written field id to the Parcel position of its header, where closeField later
    * stores the length.
    */
   public final SparseIntArray mPositionLookup = new SparseIntArray();

   public AndroidVersionedParcel(Parcel parcel) {
      // Covers the Parcel from its current position to its data size, with an empty prefix and
      // fresh method and class caches.
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
   }

   public AndroidVersionedParcel(Parcel parcel, int offset, int end, String prefix, ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
      super(readCache, writeCache, parcelizerCache);
      this.mParcel = parcel;
      this.mOffset = offset;
      this.mEnd = end;
      this.mReadOffset = this.mOffset;
      this.mPrefix = prefix;
   }

   @Override
   public void closeField() {
      int field = this.mCurrentField;
      if (field >= 0) {
         // Write the length of the finished field back into its header
         int start = this.mPositionLookup.get(field);
         int position = this.mParcel.dataPosition();
         this.mParcel.setDataPosition(start);
         // The length spans the header as well as the value: with the header at 100 and writing
         // ending at 120, 20 is stored. This lets readField jump straight to the next header.
         this.mParcel.writeInt(position - start);
         this.mParcel.setDataPosition(position);
      }
   }

   @Override
   public VersionedParcel createSubParcel() {
      Parcel parcel = this.mParcel;
      int position = parcel.dataPosition();
      int readOffset = this.mReadOffset;
      int end;
      if (readOffset == this.mOffset) {
         end = this.mEnd;
      } else {
         end = this.mReadOffset;
      }

      return new AndroidVersionedParcel(parcel, position, end, app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), this.mPrefix, "  "), this.mReadCache, this.mWriteCache, this.mParcelizerCache);
   }

   @Override
   public byte[] readByteArray() {
      int length = this.mParcel.readInt();
      // A negative length is the marker writeByteArray writes for null.
      if (length < 0) {
         return null;
      } else {
         byte[] bytes = new byte[length];
         this.mParcel.readByteArray(bytes);
         return bytes;
      }
   }

   @Override
   public boolean readField(int fieldId) {
      // Skip forward field by field until the requested id is reached
      while(this.mReadOffset < this.mEnd) {
         if (this.mReadFieldId == fieldId) {
            return true;
         }

         // Ids are compared as decimal strings; once the current id sorts after the wanted one,
         // the search stops with false (current 5, wanted 3 gives false).
         if (String.valueOf(this.mReadFieldId).compareTo(String.valueOf(fieldId)) > 0) {
            return false;
         }

         // Each header is read at mReadOffset as the length and then the id. Adding the length
         // moves mReadOffset to the next header, while the Parcel is left just past the id, ready
         // for the value.
         this.mParcel.setDataPosition(this.mReadOffset);
         int size = this.mParcel.readInt();
         this.mReadFieldId = this.mParcel.readInt();
         this.mReadOffset += size;
      }

      // Once the window is used up, the result is true only if the last header read carries the
      // wanted id.
      return this.mReadFieldId == fieldId;
   }

   @Override
   public boolean readBoolean() {
      // Any nonzero int reads as true, matching the 1 or 0 written by writeBoolean.
      return this.mParcel.readInt() != 0;
   }

   @Override
   public CharSequence readCharSequence() {
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.mParcel);
   }

   @Override
   public int readInt() {
      return this.mParcel.readInt();
   }

   @Override
   public <T extends Parcelable> T readParcelable() {
      // Parcelables are loaded with this class's class loader.
      return this.mParcel.readParcelable(AndroidVersionedParcel.class.getClassLoader());
   }

   @Override
   public String readString() {
      return this.mParcel.readString();
   }

   @Override
   public void writeBoolean(boolean value) {
      this.mParcel.writeInt(value ? 1 : 0);
   }

   @Override
   public void writeCharSequence(CharSequence value) {
      TextUtils.writeToParcel(value, this.mParcel, 0);
   }

   @Override
   public void setOutputField(int fieldId) {
      // Closes any open field first so its length is recorded. A 0 placeholder for the length is
      // written, followed by the id.
      this.closeField();
      this.mCurrentField = fieldId;
      this.mPositionLookup.put(fieldId, this.mParcel.dataPosition());
      this.writeInt(0);
      this.writeInt(fieldId);
   }

   @Override
   public void writeInt(int value) {
      this.mParcel.writeInt(value);
   }

   @Override
   public void writeParcelable(Parcelable value) {
      this.mParcel.writeParcelable(value, 0);
   }

   @Override
   public void writeString(String value) {
      this.mParcel.writeString(value);
   }

   @Override
   public void writeByteArray(byte[] bytes) {
      if (bytes != null) {
         // The length prefix comes before the bytes so readByteArray can size its array; null is
         // written as -1.
         this.mParcel.writeInt(bytes.length);
         this.mParcel.writeByteArray(bytes);
      } else {
         this.mParcel.writeInt(-1);
      }
   }

   @Override
   public void writeByteArray(byte[] bytes, int offset, int length) {
      if (bytes != null) {
         // Writes the requested slice length rather than the full array length, so a reader gets
         // exactly that many bytes.
         this.mParcel.writeInt(length);
         this.mParcel.writeByteArray(bytes, offset, length);
      } else {
         this.mParcel.writeInt(-1);
      }
   }

   @Override
   public void writeLong(long value) {
      this.mParcel.writeLong(value);
   }

   @Override
   public void writeFloat(float value) {
      this.mParcel.writeFloat(value);
   }

   @Override
   public void writeDouble(double value) {
      this.mParcel.writeDouble(value);
   }

   @Override
   public void writeStrongBinder(IBinder value) {
      this.mParcel.writeStrongBinder(value);
   }

   @Override
   public void writeStrongInterface(IInterface value) {
      this.mParcel.writeStrongInterface(value);
   }

   @Override
   public void writeBundle(Bundle value) {
      this.mParcel.writeBundle(value);
   }

   @Override
   public long readLong() {
      return this.mParcel.readLong();
   }

   @Override
   public float readFloat() {
      return this.mParcel.readFloat();
   }

   @Override
   public double readDouble() {
      return this.mParcel.readDouble();
   }

   @Override
   public IBinder readStrongBinder() {
      return this.mParcel.readStrongBinder();
   }

   @Override
   public Bundle readBundle() {
      // Bundles are read with this class's class loader.
      return this.mParcel.readBundle(AndroidVersionedParcel.class.getClassLoader());
   }
}
