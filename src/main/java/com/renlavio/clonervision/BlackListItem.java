/*
 * One blacklist rule. Mask bits choose which device fields IsDeviceInBlackList compares, and Gson
 * fills the fields by name from JSON.
 */
package com.renlavio.clonervision;

public class BlackListItem {
	
    int  Mask;

    int VendorId;
    int ProductId ;
    String ProductName;
    String ManufacturerName;
    String SerialNumber;
    String Version;
    
    int Action;
    int Trigerthreshold;
    String Title;
    String Description;
	int Width;
	int Height;
	String Adurl;
}
