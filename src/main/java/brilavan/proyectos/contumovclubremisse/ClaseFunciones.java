/*
 * Stateless string helpers: a fixed selection-to-code lookup, reading one column out of a
 * two-dimensional String array, and splitting delimited text into one- or two-level arrays.
 * splitString does the splitting. Both dblSplitString variants split the outer text on the first
 * separator, then split each piece on the second. The private resize helpers grow or cut arrays
 * while copying their leading elements.
 */
package brilavan.proyectos.contumovclubremisse;

import java.lang.reflect.Array;

public class ClaseFunciones {

	/**
	 * Maps selection indexes 0 to 7 to fixed codes; 8 and any other value fall through and return
	 * 0.
	 */
	public int RetCodEstUidad(int Seleccion) {
		int codEstUnidad = 0;
		switch (Seleccion) {
		case 0:
			codEstUnidad = 4;
			break;
		case 1:
			codEstUnidad = 10;
			break;
		case 2:
			codEstUnidad = 7;
			break;
		case 3:
			codEstUnidad = 9;
			break;
		case 4:
			codEstUnidad = 3;
			break;
		case 5:
			codEstUnidad = 6;
			break;
		case 6:
			codEstUnidad = 11;
			break;
		case 7:
			codEstUnidad = 8;
			break;
		case 8:
			break;
		}
		return codEstUnidad;
	}

	/**
	 * Copies column columna of the first numfilas rows and turns null cells into empty strings;
	 * numfilas larger than the row count throws ArrayIndexOutOfBoundsException.
	 */
	public String[] DevolColArray(String[][] ArregloBi, int columna,
			int numfilas) {
		String[] auxArray = new String[numfilas];
		for (int i = 0; i < numfilas; i++) {
			if (ArregloBi[i][columna] != null) {
				auxArray[i] = ArregloBi[i][columna];
			} else {
				auxArray[i] = "";
			}
		}
		return auxArray;
	}

	/**
	 * Joins the column with commas; a null cell adds nothing but keeps its comma, so rows "x",
	 * null, "z" give "x,,z".
	 */
	public String DevolColArrayToString(String[][] ArregloBi, int columna,
			int numfilas) {
		String auxArray = "";
		for (int i = 0; i < numfilas; i++) {
			if (ArregloBi[i][columna] != null) {
				auxArray += ArregloBi[i][columna];
			}
			if (i < numfilas - 1)
				auxArray += ",";
		}
		return auxArray;
	}
	
	/**
	 * Returns a dimen1 by dimen2 grid; an empty cadena leaves every cell null, and each parsed row
	 * replaces its preallocated row with a dimen2-length array from splitString.
	 */
	public String[][] dblSplitString (String cadena, int dimen1, int dimen2, String firstcar, String secondcar){		
		int [] dims = {dimen1, dimen2}; 		 
		String[][] bufferRet = (String[][]) Array.newInstance(String.class, dims);  
		if (cadena.length() > 0) {
			String[] Lista = splitString(cadena, dimen1, firstcar);			
			for (int t = 0; t < Lista.length; t++) {
				bufferRet[t] = splitString(Lista[t], dimen2, secondcar);							
			}					
		}		
		return bufferRet;
	}	
	
	/**
	 * Sizes the grid from the outer piece count and the first row's piece count, but each row is
	 * then replaced by its own array, so rows may differ in length; an empty cadena returns null.
	 */
	public String[][] dblSplitString (String cadena, String firstcar, String secondcar){		
		String[][] bufferRet = null; 		 
		if (cadena.length() > 0) {
			String[] Lista = splitString(cadena, 0, firstcar);			
			for (int t = 0; t < Lista.length; t++) {
				String[] Lista2 = splitString(Lista[t], 0, secondcar);
				if (bufferRet == null){
					int [] dims = {Lista.length, Lista2.length}; 
					bufferRet = (String[][]) Array.newInstance(String.class, dims);
				}
				bufferRet[t] = Lista2;							
			}					
		}		
		return bufferRet;
	}
	
	public String[] splitString(String cadena, String caracter){		
		return splitString(cadena, 0, caracter);
	}

	/**
	 * Each character is compared alone, so only a one-character separator can match. With
	 * dimension 0 the result grows by one per piece: "a,b," on "," gives ["a","b",""]. With
	 * dimension n, scanning stops at the n-th separator: "a,b,c" with 2 gives ["a","b"].
	 */
	public String[] splitString(String cadena, int dimension, String caracter) {
		String[] bufferRet;
		int contseccion = 0;
		String auxcad = "";
		if (dimension == 0) {
			bufferRet = new String[0];
		} else {
			bufferRet = new String[dimension];
		}
		if (cadena != null && cadena.length() > 0) {
			for (int t = 0; t < cadena.length(); t++) {
				if (cadena.substring(t, t + 1).compareTo(caracter) == 0) {
					if (dimension == 0) {
						bufferRet = resize(bufferRet,
								contseccion + 1);
						bufferRet[contseccion] = auxcad;
						auxcad = "";
						contseccion++;
					} else {
						if (contseccion >= dimension - 1) {
							break;
						} else {
							bufferRet[contseccion] = auxcad;
							auxcad = "";
							contseccion++;
						}

					}
				} else {
					auxcad += cadena.substring(t, t + 1);
				}
			}
		}
		// The text after the last separator, or the whole string when there is none, becomes the
		// final piece; null or empty input with dimension 0 thus yields [""].
		if (dimension == 0) {
			bufferRet = resize(bufferRet, contseccion + 1);
		}
		bufferRet[contseccion] = auxcad;
		return bufferRet;
	}

	/**
	 * Copies the first min(size, array.length) elements into a new array; the remaining slots stay
	 * null.
	 */
	private String[] resize(String[] array, int size) {

		String[] newArray = new String[size];

		if (array.length > 0) {
			int sizetrasl;
			if (size < array.length) {
				sizetrasl = size;
			} else {
				sizetrasl = array.length;
			}
			for (int i = 0; i < sizetrasl; i++) {
				newArray[i] = array[i];
			}
		}
		return newArray;
	}
	
	/**
	 * Builds a size1 by size2 grid and copies each leading row through the one-dimensional resize,
	 * cutting or null-padding it to size2.
	 */
	private String[][] resize(String[][] array, int size1, int size2) {
		int [] dims = {size1, size2}; 		 
		String[][] newArray = (String[][]) Array.newInstance(String.class, dims);
		if (array.length > 0) {
			int sizetrasl;
			if (size1 < array.length) {
				sizetrasl = size1;
			} else {
				sizetrasl = array.length;
			}
			for (int i = 0; i < sizetrasl; i++) {
				newArray[i] = resize(array[i], size2);
			}
		}
		return newArray;
	}	

	/**
	 * Replaces every literal occurrence, not a regular-expression pattern.
	 */
	public String replaceString(String Cadena, String caracter,
			String newcaracter) {

		return Cadena.replace(caracter, newcaracter);
	}

}
