package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * gzip decompression
 */
public final class GzipReader extends Reader {

	/**
	 * Size to use when the input stream does not provide one.
	 */
	private static final int bufferSize = 512;
	
	/**
	 * Window size for gzip compression.
	 */
	private static final int historySize = 32768;
	
	/**
	 * Maximum code length
	 */
	private static final int maxCodeLevel = 16;

	/**
	 * Single character buffer used by read().
	 */
	private char[] singleChar = new char[1];
	
	private InputStream source;
	private byte[] inputBuffer;
	private int inputPos;
	private int inputLimit;
	private int bitBuffer;
	private int bitCount;
	public int totalRead;

	public byte[] output;
	public int outputPos;
	
	private char[] outChars;
	private int charPos;
	private int charLimit;
	
	/**
	 * Bit values for decoding the length values.
	 */
	private static final int[] lengthExtraBits   = {0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0, 99, 99};
	private static final int[] lengthBase  = {3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258, 0, 0};
	private static final int[] distExtraBits = {0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13};
	private static final int[] distBase = {1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577};
	private static final int[] codeLengthOrder  = {16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15};
	
	private int copyLength;
	private int copyRemaining;
	private int copyDistance;
	private int storedRemaining;
	private byte[] codeLengths;
	private int[] lengthCounts;
	private int[] offsets;
	
	/**
	 * Size of the history window
	 */
	private int windowSize;
	
	private int lastBlock;
	private int blockType;
	private boolean needHeader;
	private boolean copyPending;
	
	private int[] litTable;
	private int[] distTable;
	
	/**
	 * @param source Compressed data source
	 * @param inputSize Read buffer size
	 * @param outputSize Output (history window) size
	 * @param resize Whether the output should be resized to match the outputSize
	 */
	public GzipReader(InputStream source, int inputSize, int outputSize, boolean resize) throws IOException {
		// Initialize the variables
		codeLengths = new byte[19];
		lengthCounts = new int[maxCodeLevel + 1];
		offsets = new int[maxCodeLevel + 1];
		windowSize = historySize;
		needHeader = true;
		
		// Associate the source stream and set the buffer sizes
		this.source = source;
		totalRead = 0;
		if (inputSize == 0) {
			inputSize = bufferSize;
		}
		inputBuffer = new byte[inputSize];
		// Starting with the position at the limit forces the first read to fill the buffer.
		inputPos = inputSize;
		inputLimit = inputSize;
		
		// Check the header
		if (readBits(16) != 35615 || readBits(8) != 8)
			throw new IOException("Invalid gzip format");
		
		// Initialize flags
		int flags = readBits(8);
		// This skips the mtime, extra-flags and OS header bytes.
		inputPos += 6;
		
		// If there is an extra field then skip it
		if ((flags & 0x04) != 0) {
			int value;
			if ((value = readBits(16)) > 0) {
				inputPos += value;
			}
		}
		
		// Check if there is a null-terminated file name to be skipped
		if ((flags & 0x08) != 0) {
			while (readByte() != 0);
		}
		
		// If there is a null-terminated comment then skip it too
		if ((flags & 0x10) != 0) {
			while (readByte() != 0);
		}
		
		// If there is a CRC, then skip it
		if ((flags & 0x02) != 0) {
			inputPos += 2;
		}

		// Set the output window size and create an output array that holds the whole window
		if (outputSize > windowSize) {
			// Change the length if permitted
			if (resize) {
				windowSize = outputSize;
			} else {
				outputSize = windowSize;
			}
		}
		output = new byte[windowSize];
	}
	
	private int readByte() throws IOException {
		while (inputPos >= inputLimit) {
			// Bytes skipped past the end of the buffer are skipped at the start of the next one
			inputPos -= inputLimit;
			inputLimit = source.read(inputBuffer);
			if (inputLimit == -1)
				throw new IOException("Unexpected end of gzip data");
		}
		++totalRead;
		return inputBuffer[inputPos++] & 0xFF;
	}

	public final void close() {
		
	}
	
	/**
	 * Returns the next byte in the stream
	 */
	public final int read() throws IOException {
		// Reset the internal parameters to read a single character
		outChars = singleChar;
		charPos = 0;
		charLimit = 1;
	
		// Read the next block into the singleChar field and return the value
		if (decodeBlock() > 0)
			return singleChar[0] & 255;
		return -1;
	}
	
	/**
	 * Reads data into the given buffer
	 */
	public final int read(char[] b, int off, int len) throws IOException {
		// No result by default
		int result = -1;
		
		// Attempt to read some data
		if (len != 0) {
			outChars = b;
			charPos = off;
			charLimit = off + len;
			decodeBlock();
	
			// If anything was loaded then a result should be returned instead of -1
			result = (charPos - off);
			if (result == 0)
				result = -1;
		}
		
		return result;
	}
	
	/**
	 * Reads data until the output buffer is filled
	 */
	public final int drain() throws IOException {
		// No result by default
		int result = -1;

		// Load the entire buffer into the output buffer
		outChars = null; 
		charPos = 0;
		charLimit = output.length;
		result = decodeBlock();
		
		return result;
	}
	
	/**
	 * Decodes the next block in the stream, and the blocks after it while the output has room
	 * @return
	 */
	private int decodeBlock() throws IOException {
		// The stream has ended once the final block has been fully decoded.
		if (lastBlock != 0 && needHeader) {
			return -1;
		}

		if (needHeader) {
			lastBlock = readBits(1);
			blockType = readBits(2);
		}
		
		if (blockType == 1) {
			if (needHeader) {
				// Fixed Huffman codes: literal/length symbols 0-143 use 8 bits, 144-255 use 9,
				// 256-279 use 7 and 280-287 use 8; all distance codes use 5 bits.
				byte[] codeLengthTable = new byte[288];
				
				int i;
				for (i = 0; i < 144; i++) {
					codeLengthTable[i] = 8;
				}
				
				for (i = 144; i < 256; i++) {
					codeLengthTable[i] = 9;
				}
				
				for (i = 256; i < 280; i++) {
					codeLengthTable[i] = 7;
				}
				
				for (i = 280; i < 288; i++) {
					codeLengthTable[i] = 8;
				}
				// Fill the code length table with 144 8-bit, 112 9-bit, 24 7-bit, and 8 8-bit values
				litTable = buildTable(codeLengthTable, 287);
				
				// Change the size of the length table and reset the values
				codeLengthTable = new byte[32];
				for (i = 0; i < codeLengthTable.length; i++) {
					codeLengthTable[i] = 5;
				}
				
				distTable = buildTable(codeLengthTable, codeLengthTable.length - 1);
				needHeader = false;
			}
			inflateCodes(litTable, distTable);
		} else if (blockType == 2) {
			if (needHeader) {
				int tempLen;
				
				// Read the number of literal/length codes (HLIT)
				int descriptorLen = readBits(5) + 257;
				
				// Read the number of distance codes (HDIST)
				int distTreeLen = readBits(5) + 1;
				
				// Read the number of code length codes (HCLEN)
				int sourceLen = readBits(4) + 4;
			
				// Reset the code length table
				byte[] lengths = codeLengths;
				byte[] bitLengths = lengths; 
				for (int i = 0, length = lengths.length; i < length; i++) {
					lengths[i] = 0;
				}
				
				// The code lengths are read in the order given by codeLengthOrder
				for (int i = 0; i < sourceLen; i++) {
					// The code length alphabet sends its lengths in codeLengthOrder, so entries
					// that are not sent stay 0.
					bitLengths[codeLengthOrder[i]] = (byte) readBits(3);
				}
				
				// Build a table with the codes read in
				int[] codeTree = buildTable(bitLengths, 18);
			
				// Read the literal/length code lengths and build their table
				tempLen = descriptorLen;
				byte[] literalTable = readCodeLengths(codeTree, tempLen);
				litTable = buildTable(literalTable, descriptorLen - 1);
				
				// Read the distance code lengths and build their table
				tempLen = distTreeLen;
				literalTable = readCodeLengths(codeTree, tempLen);
				distTable = buildTable(literalTable, distTreeLen - 1);
				
				// Set the need header flag to false for decoding the data
				needHeader = false;
			}
			inflateCodes(litTable, distTable);
		} else if (blockType == 0) {
			if (needHeader) {
				// A stored block starts at the next byte boundary with its length and the length's
				// one's complement, then holds that many bytes as they are.
				bitCount = 0;
				storedRemaining = readBits(16);
				readBits(16);
				needHeader = false;
			}
			for (; storedRemaining > 0 && charPos < charLimit; storedRemaining--) {
				int value = readByte();
				output[outputPos++ % windowSize] = (byte) value;
				if (outChars != null)
					outChars[charPos] = (char) value;
				charPos++;
			}
			needHeader = (storedRemaining == 0);
		} else {
			throw new IOException("Invalid gzip block");
		}
		
		if (needHeader && lastBlock == 0 && charPos < charLimit)
			return decodeBlock();
		return charPos;
	}
	
	/**
	* Decode the literal and distance data of a block
	* @param litTree The literal/length tree
	* @param distTree The distance tree
	*/
	private void inflateCodes(int[] litTree, int[] distTree) throws IOException {
		int distExtraBit;
		int code, distCode, distance;
		int marker;
		
		// Cache a local reference to each table array
		byte[] output = this.output;
		char[] outChars = this.outChars;

		// Check if byte copy from local history was waiting
		if (copyPending) {
			// A back-reference cut short by a full output resumes here before any new symbol is
			// decoded.
			while (copyRemaining < copyLength) {
				// Indices wrap modulo windowSize, so output works as a circular history buffer.
				int sourceIndex = (copyDistance + copyRemaining) % windowSize;
				output[outputPos++ % windowSize] = output[sourceIndex];
				if (outChars != null)
					outChars[charPos] = (char)(output[sourceIndex] & 0xFF);
				charPos++;
				
				// If the maximum number of bytes have been written then exit and remember arguments
				if (charPos >= charLimit) {
					// copyRemaining is advanced before the check so the byte just written is not
					// copied again on resume.
					copyPending = (++copyRemaining < copyLength);
					return;
				}
				++copyRemaining;
			}
			copyPending = false;
		}
		
		// Cache local references to the static tables
		int[] lengthBase = GzipReader.lengthBase;
		int[] lengthExtraBits = GzipReader.lengthExtraBits;
		int[] distBase = GzipReader.distBase;
		int[] distExtraBits = GzipReader.distExtraBits;
		
		// Decode symbols until the end of block
		int symbol, literal;
		while((symbol = decodeSymbol(litTree)) != 0x100) {
			// Check if the symbol is a length code
			if(symbol > 0x100) {
				// Length symbols start at 257; e.g. symbol 265 gives base 11 with 1 extra bit, so
				// a length of 11 or 12.
				code = symbol - 0x101;
				copyLength = lengthBase[code];
	
				// Check if there are extra length bits and extract them if it was greater than 0
				if ((marker = lengthExtraBits[code]) > 0) {
					// Read the remaining bits and append them to the code
					copyLength += readBits(marker);
				}
				
				// Read a value from the distance tree
				distCode = decodeSymbol(distTree);
				
				// Get the base value from the table
				distance = distBase[distCode];
				
				// Check if there are extra distance bits
				if ((distExtraBit = distExtraBits[distCode]) > 0)
					distance += readBits(distExtraBit);
	
				// The position can now be determined for the copy operation
				copyRemaining = 0;
				copyDistance = outputPos - distance;
				
				// Copy the source into the buffer
				while(copyRemaining < copyLength) {
					int sourceIndex = (copyDistance + copyRemaining) % windowSize;
					output[outputPos++ % windowSize] = output[sourceIndex];
					if (outChars != null)
						outChars[charPos] = (char)(output[sourceIndex] & 0xFF);
					charPos++;
					
					// If the maximum number of bytes have been written then exit and remember arguments
					if (charPos >= charLimit) {
						copyPending = (++copyRemaining < copyLength);
						return;
					}
					++copyRemaining;
				}
			} else {
				// Write the byte at the index then append the character
				literal = symbol;
				output[outputPos++ % windowSize] = (byte) literal;
				if (outChars != null)
					outChars[charPos] = (char)(literal & 0xFF);
				charPos++;
				
				// If the maximum number of bytes have been written then exit
				if (charPos >= charLimit)
					return;
			}
		}
		
		// Force the decoder to read another block header
		needHeader = true;
	}
	
	/**
	* Reads the requested number of bits from the stream
	* @param numBits The number of bits to read
	* @return Bit value sequence
	*/
	private int readBits(int numBits) throws IOException {
		int thisByte = bitBuffer;
		int bitPos = bitCount;
		// When bitCount is 0 the saved byte is used up and a new one is loaded; otherwise the
		// remaining high bits of the saved byte come first.
		int nextByte = (bitPos == 0 ? (thisByte = readByte() & 0xFF) : thisByte >> bitPos);
		int readBits = 8 - bitPos;
		
		// Shift the next entry into the buffer
		while (readBits < numBits) {
			thisByte = readByte() & 0xFF;
			nextByte |= (thisByte << readBits);
			readBits += 8;
		}
		
		// Adjust the limits for the next bits
		bitPos = ((bitPos + numBits) & 0x07);
	
		// Save the position values
		bitBuffer = thisByte;
		bitCount = bitPos;
	
		// Return the value ANDed with the number of bits passed
		return nextByte & ((1 << numBits) - 1);
	}
	
	/**
	* Reads a value from a literal/length or distance tree
	* @param table The table to read the value from
	* @return The value from the given table
	*/
	private int decodeSymbol(int[] table) throws IOException {
		// Start at the root node of the table
		int tableIndex = table[0];
		
		// Do not load the initial byte until it is needed
		int thisByte = bitBuffer;
		int bitPos = bitCount;
	
		// Follow the tree until a leaf is reached
		while(tableIndex >= 0) {
			// Load the next byte when the current one is used up
			if (bitPos == 0)
				thisByte = readByte() & 0xFF;
	
			// Follow the branch selected by the next bit
			if ((thisByte & (1 << bitPos)) == 0)
				tableIndex = table[tableIndex >> 16];
			else
				tableIndex = table[tableIndex & 0xFFFF];
				
			// Increment the bit position by one and wrap it around if it equals 8
			if (++bitPos == 8)
				bitPos = 0;			
		}
	
		// Update the bit position and bit unit data
		this.bitBuffer = thisByte;
		this.bitCount = bitPos;
	
		// Leaf entries have the high bit set, which is what ends the loop; the mask returns the
		// symbol value.
		return tableIndex & 0xFFFF; 
	}
	
	/**
	* Build a table from an array of code bits
	* @param bitLengths Array containing Code bits
	*/
	private int[] buildTable(byte[] bitLengths, int maxCode) {
		int i;
		int code, level;
		
		// Cache working local variables and reset the length counts
		int[] offsets = this.offsets;
		int[] lengthCounts = this.lengthCounts;
		for (i = 0, level = lengthCounts.length; i < level; i++) {
			lengthCounts[i] = 0;
		}
		
		// Count the number of codes for each bit length
		for (i = 0, level = bitLengths.length; i < level; i++) {
			lengthCounts[bitLengths[i]]++;
		}
	
		// Unused codes are not counted
		code = 0;
		lengthCounts[0] = 0;
		
		// Compute the first code for each bit length
		for (int bits = 1; bits <= 16; bits++) {
			// This is the canonical Huffman first-code computation: each length's first code
			// follows the codes of the shorter lengths, shifted left by one.
			offsets[bits] = code = (code + lengthCounts[bits-1]) << 1;
		}
			
		// Create a new array for the tree
		int[] codeTree = new int[(maxCode << 1) + 16];
	
		// Add each symbol with a code to the tree
		int flag = 1;
		int count;
		for (int value = 0, pos = 0; value <= maxCode; value++, pos = 0) {
			// Do not process code count for non-valid leaves
			if ((count = bitLengths[value]) == 0) {
				continue;
			}
			
			// Extract the code bits
			code = offsets[count]++;
			
	
			// Walk down the tree along the code bits
			for (i = count - 1; i >= 0; i--) {
				// Get the bit sequence value to use
				level = code & (1 << i);
				if (level == 0) {
					if ((level = codeTree[pos] >> 16) == 0) {
						codeTree[pos] |= flag << 16;
						
						// Add a new node and move to it
						pos = flag++;
					} else {
						// Move to the left of this table address
						pos = level;
					}
				} else {
					if ((level = codeTree[pos] & 0xFFFF) == 0) {
						codeTree[pos] |= flag;
						pos = flag++;
					} else {
						// Move to the right of this table address
						pos = level;
					}
				}
			}
			
			// Save the char value
			codeTree[pos] = value | (1 << 31);
		}
		
		return(codeTree);
	}
	
	/**
	* Reads a variable length table describing code lengths
	* @param codeTable A table containing the main codes
	* @param itemCount The number of items in this table
	* @return The descriptor symbols for each code
	*/
	private byte[] readCodeLengths(int[] codeTable, int itemCount) throws IOException {
		// Create an array to store the lengths before decoding a literal tree
		byte[] lengths = new byte[itemCount];
		int pos = 0;
		int repeat;
		int item, value = 0;
	
		// Read in the bit length data of the tree and apply it to the array
		while (pos < itemCount) {
			// Read in the next item within the tree, representing the length of the code
			item = decodeSymbol(codeTable);
	
			// Check whether the item is a repeat code
			if (item >= 16) {
				// Determine the type of operation to execute based on the item added
				repeat = 0;
				if (item == 16) {
					// Code 16 repeats the previous length 3 to 6 times, 17 repeats zero 3 to 10
					// times, and 18 repeats zero 11 to 138 times.
					repeat = readBits(2) + 3;
					item = value;
				} else if (item == 17) {
					repeat = readBits(3) + 3;
					item = 0;
				} else {
					repeat = readBits(7) + 11;
					item = 0;
				}
	
				// Run through an inner loop to save the data into the array
				while (repeat-- > 0) {
					lengths[pos++] = (byte) item;
				}
			} else if (item != 0) {
				lengths[pos++] = (byte) item;
			} else {
				// A zero length needs no store because the array starts zeroed.
				++pos;
			}
			value = item;
		}
		return lengths;
	}
}
