/*
 * Turns each decoded FIT message into one CSV row whose columns are named message.field, with
 * units in brackets when the field has any, and keeps the CSV in memory until close copies it into
 * the named file. The two display options take effect for messages received after they are set,
 * and close comes after the last message.
 */
package com.garmin.fit.csv;

import com.garmin.fit.Field;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implementation of MesgListener that writes each mesg received to a CSV file.
 */
public class MesgDataCSVWriter implements MesgListener {

   private CSVWriter csv;
   private boolean showInvalidsAsEmptyCells = false;
   private boolean hideUnknownData = false;
   // The SDK's CSVWriter writes into a byte stream; close() moves it into the named file.
   private final String fileName;
   private final ByteArrayOutputStream csvBytes = new ByteArrayOutputStream();
   public MesgDataCSVWriter(String fileName) {
      this.fileName = fileName;
      csv = new CSVWriter(csvBytes);
   }

   public void close() {
      csv.close();
      try (FileOutputStream file = new FileOutputStream(fileName)) {
         csvBytes.writeTo(file);
      } catch (IOException e) {
         // An IOException while opening or writing the file is rethrown as the unchecked
         // FitRuntimeException.
         throw new FitRuntimeException(e);
      }
   }

   public void showInvalidsAsEmptyCells(){
      showInvalidsAsEmptyCells = true;
   }

   public void hideUnknownData(){
      hideUnknownData = true;
   }

   @Override
   public void onMesg(Mesg mesg) {
		if(mesg.getName().equals("unknown") && hideUnknownData)
		    return;
      for(Field field : mesg.getFields()) {
         int subFieldIndex = mesg.getActiveSubFieldIndex(field.getNum());
         String fieldValue = field.getStringValue(0, subFieldIndex);
         // A null first value becomes an empty cell, and so does one whose text equals the invalid
         // marker for the field's base type when showInvalidsAsEmptyCells is set; later values of
         // the field are not checked this way.
         if(fieldValue == null || (showInvalidsAsEmptyCells && fieldValue.equals(Fit.baseTypeInvalidMap.get(field.getType(subFieldIndex)).toString())))
            fieldValue = "";
         // Further values of an array field each follow a "|", e.g. values 1, null, 3 give "1||3".
         for(int i = 1; i < field.getNumValues(); i++) {
            fieldValue += "|";
            String value = field.getStringValue(i, subFieldIndex);
            if(value != null)
               fieldValue += value;
         }
         fieldValue = "\"" + fieldValue.replaceAll("\"", "\"\"") + "\"";  // Need to escape any quotes
         String units = field.getUnits(subFieldIndex);
		 // Hidden unknown fields are dropped only here, after their cell text was built.
		 if(field.getName().equals("unknown") && hideUnknownData)
		    continue;
         if(units.isEmpty())
            csv.set(mesg.getName() + "." + field.getName(subFieldIndex), fieldValue);
         else
            csv.set(mesg.getName() + "." + field.getName(subFieldIndex) + "[" + units + "]", fieldValue);
      }
      csv.writeln();
      csv.clear(); // the next row holds only the next message's fields
   }


}
