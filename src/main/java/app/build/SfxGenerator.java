/*
 * Turns the SOUND entries in the inherited sections and entries into a preprocessor include for
 * the game code, plus sound data that is either packed into one binary or copied as one file per
 * sound. writeContent drives the work: it reads BuildConfig parameters to pick a mode, walks each
 * section's entries in order, classifies each entry with parseSoundType, and calls writeSoundFile,
 * writeRtttlFile, copyDataFile or convertRtttlToFile to emit the bytes. While walking it fills
 * parallel per-sound arrays indexed by a running row number, then registers them with IndexTables
 * along with per-type counts and support defines. The static soundNames list, which the
 * constructor resets, ties each key to its row so that duplicates are rejected and REF entries can
 * copy an earlier sound's row.
 */
package app.build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class SfxGenerator extends ResourceWriter {
	/**
	 * Type codes index numTypes and supportType, which are both SOUNDTYPE_COUNT long, and they are
	 * stored per sound in typeTable, which ends up in the byte-wide SOUND_TYPETABLE. New codes
	 * must stay below SOUNDTYPE_COUNT and match the NUM_ and SUPPORT_ defines written at the end
	 * of writeContent.
	 */
	public static final int SOUNDTYPE_COUNT = 13;
	public static final int SOUNDTYPE_NOSOUND = 0;
	public static final int SOUNDTYPE_MID = 1;
	public static final int SOUNDTYPE_OTA = 2;
	public static final int SOUNDTYPE_WAV = 3;
	public static final int SOUNDTYPE_AMR = 4;
	public static final int SOUNDTYPE_ALERT = 5;
	public static final int SOUNDTYPE_SPF = 6;
	public static final int SOUNDTYPE_MMF = 7;
	public static final int SOUNDTYPE_MOD = 8;
	public static final int SOUNDTYPE_MP3 = 9;
	public static final int SOUNDTYPE_OGG = 10;
	public static final int SOUNDTYPE_TONE = 11;
    public static final int SOUNDTYPE_REF = 12;

    /**
     * Alert codes are positions in ALERT_TYPE_NAMES and ALERT_SOUND_NAMES. findAlertType returns
     * them, and writeContent uses each one both to pick a name and as the sound's index, so the
     * three lists must stay in the same order.
     */
    public static final int ALERTTYPE_ALARM = 0;
	public static final int ALERTTYPE_CONFIRMATION = 1;
	public static final int ALERTTYPE_ERROR = 2;
	public static final int ALERTTYPE_INFO = 3;
	public static final int ALERTTYPE_WARNING = 4;
	public static final String[] ALERT_TYPE_NAMES = {
			"ALARM", "CONFIRMATION", "ERROR", "INFO", "WARNING"
	};
	
	public static final String[] ALERT_SOUND_NAMES = {
		"SOUND_ALARM", "SOUND_CONFIRM", "SOUND_ERROR", "SOUND_INFO", "SOUND_WARNING"
	};

    /**
     * Keys of the sounds, in the order they were registered. When writeContent resolves a REF
     * entry, it treats a key's position in this list as that sound's row in typeTable, indexTable
     * and playLengthTable.
     */
    private static Vector soundNames;
	
	public String getExtension() { return "sfx"; }

    /**
     * Only entries whose category reads SOUND after trimming and upper-casing are handled, and
     * writeContent skips every other entry. A null category throws.
     */
    public boolean matchesType(String type) {
		if (type.toUpperCase().trim().equals("SOUND")) return true;
		return false;
	}

    /**
     * A REQUIRE_INDEX label, matched without regard to case, makes writeContent keep a NOSOUND
     * entry in the tables; every other type is kept anyway. Null labels count as no label.
     */
    public boolean hasRequireIndex(String[] labels) {
		if (labels == null) return false;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equalsIgnoreCase("REQUIRE_INDEX")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * As written this accepts every type, so the support check in parseSoundType never stops the
	 * build.
	 */
	public boolean isSupported(int soundtype) {
		return true;
	}
	
	/**
	 * Reads only the first whitespace-separated token of the entry's first value, upper-cased, and
	 * uses -2 to mean no match. No match, including an empty value, ends the build with exit code
	 * 1. Example: 'mid music.mid 2000' gives SOUNDTYPE_MID.
	 */
	public int parseSoundType(KeyValue element) {
		int soundtype = -2;
		String snd = element.values[0].trim().toUpperCase();
		StringTokenizer st = new StringTokenizer(snd);
		if (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("NOSOUND")) soundtype = SOUNDTYPE_NOSOUND;
			else if (tok.equals("MID")) soundtype = SOUNDTYPE_MID;
			else if (tok.equals("OTA")) soundtype = SOUNDTYPE_OTA;
			else if (tok.equals("WAV")) soundtype = SOUNDTYPE_WAV;
			else if (tok.equals("AMR")) soundtype = SOUNDTYPE_AMR;
			else if (tok.equals("SPF")) soundtype = SOUNDTYPE_SPF;
            else if (tok.equals("MMF")) soundtype = SOUNDTYPE_MMF;
			else if (tok.equals("MOD")) soundtype = SOUNDTYPE_MOD;
			else if (tok.equals("MP3")) soundtype = SOUNDTYPE_MP3;
			else if (tok.equals("OGG")) soundtype = SOUNDTYPE_OGG;
			else if (tok.equals("TONE")) soundtype = SOUNDTYPE_TONE;
			else if (tok.equals("REF")) soundtype = SOUNDTYPE_REF;
			else if (tok.equals("ALERTTYPE")) soundtype = SOUNDTYPE_ALERT;
		}
		if (soundtype == -2) {
			System.out.println("  [SFX] ERROR: soundtype not found: " + element.key + " (" + snd + ')');
			System.exit(1);
		}	
		if (!isSupported(soundtype)) {
			System.out.println("  [SFX] ERROR: soundtype not supported: " + snd);
			System.exit(1);
		}
		return soundtype;
	}
	
	/**
	 * Matches against ALERT_TYPE_NAMES without regard to case and returns the position, so 'info'
	 * gives 3 (ALERTTYPE_INFO). An unknown name ends the build, so no caller ever receives the
	 * trailing -1.
	 */
	public int findAlertType(String type) {
		type = type.toUpperCase();
		for (int i = 0; i < ALERT_TYPE_NAMES.length; i++) {
			if (type.equals(ALERT_TYPE_NAMES[i])) return i;
		}
		System.out.println("  [SFX] ERROR: alerttype " + type + " not found");
		System.exit(1);
		return -1;
	}
		
	/**
	 * Looks for data/<name> first and then the same path under BuildConfig.emergePath; if both are
	 * missing the build exits. Returns the byte count, which the caller stores as the sound's
	 * size.
	 */
	public int writeSoundFile(FileOutputStream fout, String filename) throws Exception {
		// Variables in the configured name are expanded first, so the fallback below, which is
		// built from a placeholder, is applied to the data path after expansion.
		String path = "data" + File.separator + TextUtils.replaceVariables(filename);
		if (!TextUtils.fileExists(path)) {
			path = TextUtils.replace("%EMERGEPATH%/" + path, "%EMERGEPATH%", BuildConfig.emergePath);
			if (!TextUtils.fileExists(path)) {
				System.out.println("  [SFX] ERROR: file not found: " + path);
				System.exit(1);
			}
		}
		return TextUtils.copyNamedFileToStream(path, fout);
	}
	
	/**
	 * Encodes one note as two bytes, the note value and then a duration code, and is used instead
	 * of encodeNote when the M_SIEMENS parameter is set. Lengths 1, 2, 4, 8, 16, 32 and 64 map to
	 * codes 0 to 6, and any suffix adds 7, so length 8 with a suffix gives 10. Any other length
	 * passes through unchanged, so 3 stays 3.
	 */
	private final byte[] encodeSiemensNote(String note, String suffix, int length, int octave) {
		// map the note length to a duration code
		if (length == 1) {
			if (suffix != null) length = 7;
			else length = 0;
		} else if (length == 2) {
			if (suffix != null) length = 8;
			else length = 1;
		} else if (length == 4) {
			if (suffix != null) length = 9;
			else length = 2;
		} else if (length == 8) {
			if (suffix != null) length = 10;
			else length = 3;
		} else if (length == 16) {
			if (suffix != null) length = 11;
			else length = 4;
		} else if (length == 32) {
			if (suffix != null) length = 12;
			else length = 5;
		} else if (length == 64) {
			if (suffix != null) length = 13;
			else length = 6;
		}
		int noteVal = 0;
		// octave 5 has lowest value = 0
		octave -= 5;
		// Octaves below 5 clamp to 0, so a note in those octaves gets the same value as the same
		// note in octave 5.
		if (octave < 0) octave = 0;
		// build the note value
		if (note.equalsIgnoreCase("c")) {
			noteVal = octave*12;
		} else if (note.equalsIgnoreCase("c#")) {
			noteVal = 1 + octave*12;
		} else if (note.equalsIgnoreCase("d")) {
			noteVal = 2 + octave*12;
		} else if (note.equalsIgnoreCase("d#")) {
			noteVal = 3 + octave*12;
		} else if (note.equalsIgnoreCase("e")) {
			noteVal = 4 + octave*12;
		} else if (note.equalsIgnoreCase("f")) {
			noteVal = 5 + octave*12;
		} else if (note.equalsIgnoreCase("f#")) {
			noteVal = 6 + octave*12;
		} else if (note.equalsIgnoreCase("g")) {
			noteVal = 7 + octave*12;
		} else if (note.equalsIgnoreCase("g#")) {
			noteVal = 8 + octave*12;
		} else if (note.equalsIgnoreCase("a")) {
			noteVal = 9 + octave*12;
		} else if (note.equalsIgnoreCase("a#")) {
			noteVal = 10 + octave*12;
		} else if (note.equalsIgnoreCase("h")) {
			noteVal = 11 + octave*12;
		} else {
			// Any name not in the list gets the fixed value 59.
			noteVal = 59;
		}
		byte[] data = new byte[2];
		data[0] = (byte)noteVal;
		data[1] = (byte)length;
		return data;
	}
	
	/**
	 * Encodes one note as two bytes: a note number and then a duration of 64/length ticks. The
	 * note number is 60 for c in octave 6, and each semitone adds 1. Example: 'a' in octave 5
	 * gives 69 - 12 = 57. A length of 0 throws ArithmeticException.
	 */
	private final byte[] encodeNote(String note, String suffix, int length, int octave) {
		// note length, extended by half when a suffix follows the note
		int soundTime = 64 / length;
		// Adding soundTime>>1 extends the note by half, rounded down: length 8 goes from 8 to 12,
		// 2 becomes 3, and 1 stays 1.
		if (suffix != null) soundTime += (soundTime>>1);
		int midiNote = 60;
		// base octave is 6
		octave -= 6;
		// build the note value
		if (note.equalsIgnoreCase("c")) {
			midiNote += octave*12;
		} else if (note.equalsIgnoreCase("c#")) {
			midiNote = 61 + octave*12;
		} else if (note.equalsIgnoreCase("d")) {
			midiNote = 62 + octave*12;
		} else if (note.equalsIgnoreCase("d#")) {
			midiNote = 63 + octave*12;
		} else if (note.equalsIgnoreCase("e")) {
			midiNote = 64 + octave*12;
		} else if (note.equalsIgnoreCase("f")) {
			midiNote = 65 + octave*12;
		} else if (note.equalsIgnoreCase("f#")) {
			midiNote = 66 + octave*12;
		} else if (note.equalsIgnoreCase("g")) {
			midiNote = 67 + octave*12;
		} else if (note.equalsIgnoreCase("g#")) {
			midiNote = 68 + octave*12;
		} else if (note.equalsIgnoreCase("a")) {
			midiNote = 69 + octave*12;
		} else if (note.equalsIgnoreCase("a#")) {
			midiNote = 70 + octave*12;
		} else if (note.equalsIgnoreCase("h")) {
			midiNote = 71 + octave*12;
		} else {
			// A name not in the list gives -1, which the byte cast writes as 0xFF.
			midiNote = -1;
		}
		byte[] data = new byte[2];
		data[0] = (byte)midiNote;
		data[1] = (byte)soundTime;
		return data;
	}
	
	/**
	 * Converts a text melody file into the encoded note stream and appends it to fout. It returns
	 * the byte count from writeBytesToStream, which writeContent records as the sound size. Each
	 * line is split on commas, colons and semicolons. Part 0 is skipped, parts containing '='
	 * change the defaults or the volume, and each other non-blank part is one note.
	 */
	public int writeRtttlFile(FileOutputStream fout, String filename) throws Exception {
		String path = "data" + File.separator + TextUtils.replaceVariables(filename);
		if (!TextUtils.fileExists(path)) {
			path = TextUtils.replace("%EMERGEPATH%/" + path, "%EMERGEPATH%", BuildConfig.emergePath);
			if (!TextUtils.fileExists(path)) {
				System.out.println("  [SFX] ERROR: file not found: " + path);
				System.exit(1);
			}
		}
		BufferedReader buffer = new BufferedReader(new FileReader(path));
		String line;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int noteCount = 0;
		// A note that lacks a length or an octave takes these defaults. The d= and o= settings
		// change them, and the change lasts across later lines.
		int defaultOctave = 6; // default midi octave
		int defaultLength = 4; // default length
		do {
			line = buffer.readLine();
			if (line == null) break;
			// separate the header
			String[] header = line.split("[,:;]");
			for (int i = 0; i < header.length; i++) {
				if (i > 0) {
					String[] setting = header[i].split("[=]");
					if (setting.length > 1) {
						// Setting values are parsed without trimming, so a value such as ' 8'
						// throws NumberFormatException, which writeContent turns into a build
						// failure.
						if (setting[0].trim().equalsIgnoreCase("d")) defaultLength = new Integer(setting[1]).intValue();
						if (setting[0].trim().equalsIgnoreCase("o")) defaultOctave = new Integer(setting[1]).intValue();
						if (setting[0].trim().equalsIgnoreCase("b")) {
							int volume = new Integer(setting[1]).intValue();
							// Without M_SIEMENS the volume goes into the 6-byte block FE 01 FD vol
							// FB 00, scaled by >>2, so b=200 gives 50. With M_SIEMENS a single
							// byte, capped at 127, is written instead.
							if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
								// set volume as processor setting
								volume = volume>>2; // Volume value of 0-63
								byte[] data = new byte[6];
								data[0] = (byte)0xFE;
								data[1] = (byte)1;
								data[2] = (byte)0xFD;
								data[3] = (byte)volume; // change to 0-63 range
								data[4] = (byte)0xFB; // end of volume control
								byteBuffer.write(data, 0, data.length);
							} else {
								// cap the volume at 127
								if (volume > 127) volume = 127;
								byteBuffer.write((byte)volume);
							}
						}
						continue;
					} else if (header[i].trim().length() > 0) {
						// Runs of digits give the length and then the octave, by position. A part
						// that starts with a letter yields an empty first element, so 'a#6.' gives
						// ['', '6'] and sets only the octave, while '8a#6.' gives ['8', '6'] and
						// sets both.
						String[] digits = header[i].trim().split("[^0-9]+");
						int octaveValue = defaultOctave;
						int lengthValue = defaultLength;
						String suffixValue = null;
						String noteName = null;
						for (int j = 0; j < digits.length; j++) {
							if (digits[j].trim().length() > 0) {
								if (j == 0) {
									lengthValue = new Integer(digits[j]).intValue();
								}
								if (j == 1) {
									octaveValue = new Integer(digits[j]).intValue();
								}
							}
						}
						// The first run of non-digits is the note name and any later run is the
						// suffix, kept untrimmed: '8a#6.' gives ['', 'a#', '.'], so the note is
						// 'a#' and the suffix is '.'. A part with no letters leaves noteName null.
						String[] nonDigits = header[i].trim().split("[0-9]+");
						for (int j = 0; j < nonDigits.length; j++) {
							if (nonDigits[j].trim().length() > 0) {
								if (noteName == null) {
									noteName = nonDigits[j].trim();
								} else {
									suffixValue = nonDigits[j];
								}
							}
						}
						// write the note value
						byte[] data = null;
						// The same M_SIEMENS test chooses the encoder here, the volume format
						// above and the end marker below, so one build always uses a single
						// format.
						if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
							data = encodeNote(noteName, suffixValue, lengthValue, octaveValue);
						} else {
							data = encodeSiemensNote(noteName, suffixValue, lengthValue, octaveValue);
						}
						if (data != null && data.length > 0) {
							byteBuffer.write(data, 0, data.length);
						}
						// noteCount counts parsed note parts and is used only for the warning when
						// there are none.
						noteCount++;
					}
				}
			}
			// Without M_SIEMENS every line read, blank ones included, ends with the 4-byte marker
			// FA 00 F9 00. The zero bytes come from the newly allocated array.
			if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
				// write END OF LOOP
				byte[] data = new byte[4];
				data[0] = (byte)0xFA;
				data[2] = (byte)0xF9;
				byteBuffer.write(data, 0, data.length);
			}
		} while (line != null);
		if (noteCount == 0) System.out.println("[SFX] WARNING! No notes in the RTTTL file!");
		return TextUtils.writeBytesToStream(byteBuffer.toByteArray(), fout);
	}
	
	/**
	 * Uses the same two-place lookup as writeSoundFile, then copies the source to BuildConfig.tmpDir
	 * + dstName and returns the byte count, or -1 when the copy failed.
	 */
	public int copyDataFile(String dstName, String fileName) {
		String path = "data" + File.separator + TextUtils.replaceVariables(fileName);
		if (!TextUtils.fileExists(path)) {
			path = TextUtils.replace("%EMERGEPATH%/" + path, "%EMERGEPATH%", BuildConfig.emergePath);
			if (!TextUtils.fileExists(path)) {
				System.out.println("  [SFX] ERROR: file not found: " + path);
				System.exit(1);
			}
		}
		// The result of copyFileSafe is returned as it is. writeContent ignores it except for SPF
		// tracks, where it becomes the track size.
		return TextUtils.copyFileSafe(path, BuildConfig.tmpDir + dstName);
	}
	
	/**
	 * Parsing and encoding repeat writeRtttlFile exactly; only the output differs, since this
	 * writes to its own file under BuildConfig.tmpDir.
	 */
	public void convertRtttlToFile(String dstName, String fileName) throws Exception {
		String path = "data" + File.separator + TextUtils.replaceVariables(fileName);
		if (!TextUtils.fileExists(path)) {
			path = TextUtils.replace("%EMERGEPATH%/" + path, "%EMERGEPATH%", BuildConfig.emergePath);
			if (!TextUtils.fileExists(path)) {
				System.out.println("  [SFX] ERROR: file not found: " + path);
				System.exit(1);
			}
		}
		FileOutputStream fout = new FileOutputStream(BuildConfig.tmpDir + dstName);
		BufferedReader buffer = new BufferedReader(new FileReader(path));
		String line;
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int noteCount = 0;
		int defaultOctave = 6; // default midi octave
		int defaultLength = 4; // default length
		do {
			line = buffer.readLine();
			if (line == null) break;
			// separate the header
			String[] header = line.split("[,:;]");
			for (int i = 0; i < header.length; i++) {
				if (i > 0) {
					String[] setting = header[i].split("[=]");
					if (setting.length > 1) {
						if (setting[0].trim().equalsIgnoreCase("d")) defaultLength = new Integer(setting[1]).intValue();
						if (setting[0].trim().equalsIgnoreCase("o")) defaultOctave = new Integer(setting[1]).intValue();
						if (setting[0].trim().equalsIgnoreCase("b")) {
							int volume = new Integer(setting[1]).intValue();
							if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
								// set volume as processor setting
								volume = volume>>2; // Volume value of 0-63
								byte[] data = new byte[6];
								data[0] = (byte)0xFE;
								data[1] = (byte)1;
								data[2] = (byte)0xFD;
								data[3] = (byte)volume; // change to 0-63 range
								data[4] = (byte)0xFB; // end of volume control
								byteBuffer.write(data, 0, data.length);
							} else {
								// cap the volume at 127
								if (volume > 127) volume = 127;
								byteBuffer.write((byte)volume);
							}
						}
						continue;
					} else if (header[i].trim().length() > 0) {
						String[] digits = header[i].trim().split("[^0-9]+");
						int octaveValue = defaultOctave;
						int lengthValue = defaultLength;
						String suffixValue = null;
						String noteName = null;
						for (int j = 0; j < digits.length; j++) {
							if (digits[j].trim().length() > 0) {
								if (j == 0) {
									lengthValue = new Integer(digits[j]).intValue();
								}
								if (j == 1) {
									octaveValue = new Integer(digits[j]).intValue();
								}
							}
						}
						String[] nonDigits = header[i].trim().split("[0-9]+");
						for (int j = 0; j < nonDigits.length; j++) {
							if (nonDigits[j].trim().length() > 0) {
								if (noteName == null) {
									noteName = nonDigits[j].trim();
								} else {
									suffixValue = nonDigits[j];
								}
							}
						}
						// write the note value
						byte[] data = null;
						if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
							data = encodeNote(noteName, suffixValue, lengthValue, octaveValue);
						} else {
							data = encodeSiemensNote(noteName, suffixValue, lengthValue, octaveValue);
						}
						if (data != null && data.length > 0) {
							byteBuffer.write(data, 0, data.length);
						}
						noteCount++;
					}
				}
			}
			if (BuildConfig.indexOfParam("M_SIEMENS") == -1) {
				// write END OF LOOP
				byte[] data = new byte[4];
				data[0] = (byte)0xFA;
				data[2] = (byte)0xF9;
				byteBuffer.write(data, 0, data.length);
			}
		} while (line != null);
		if (noteCount == 0) System.out.println("[SFX] WARNING! No notes in the RTTTL file!");
		// The byte count is discarded here, so TONE sounds written one file per sound keep size 0
		// in writeContent's tables.
		TextUtils.writeBytesToStream(byteBuffer.toByteArray(), fout);
		fout.close();
	}

	// main writer
	public void writeContent() {
		// Sets mode flags from BuildConfig, then makes one pass over every section that writes the
		// include file and the sound data and fills the tables. It finishes by writing the summary
		// defines and registering the tables. Any exception or missing input ends the build with
		// exit code 1.
		int currentByteOffset = 0;
		int alertIndex = 0;
		boolean supportTypeAndIndexTable = false;
		boolean noSoundDevice = false;
		boolean perFileSounds = false;
		boolean supportPlayLengths = false;
		boolean isWindows = false;
		boolean supportPause = false;
		boolean isMmapi = false;
		String dataDirectory = "";
		// In sound-per-file mode nothing is written to SfxData.bin. Each sound is copied or
		// converted to its own file under tmpDir + dataDirectory, and the start offsets and sizes
		// stay 0.
		if (BuildConfig.indexOfParam("SFXPARAM_SOUNDPERFILE") != -1) {
			perFileSounds = true;
			int index = BuildConfig.indexOfParam("SFXPARAM_SOUNDPERFILE_DIR");
			if (index != -1) {
				dataDirectory = BuildConfig.getParamValueAt(index);
				if (dataDirectory == null) dataDirectory = "";
			}
		}
		if (BuildConfig.indexOfParam("SFXPARAM_SUPPORTPAUSE") != -1) {
			supportPause = true;
		}
		// Only the first matching SFX_ parameter in this chain counts. Of the flags set here,
		// isWindows changes player numbering below, and noSoundDevice, set when nothing matches,
		// forces every sound to NOSOUND and skips the summary defines.
		if (BuildConfig.indexOfParam("SFX_APPLET") != -1) {
			supportPause = true;
			System.out.println("  [SFX] Applet sounds");
		} else if (BuildConfig.indexOfParam("SFX_WINDOWS") != -1) {
			supportPause = true;
			isWindows = true;
			System.out.println("  [SFX] Windows sounds");
		} else if (BuildConfig.indexOfParam("SFX_BREW") != -1) {
			System.out.println("  [SFX] BREW sounds");
		} else if (BuildConfig.indexOfParam("SFX_NOKIAOTA") != -1 || 
				BuildConfig.indexOfParam("SFX_MMAPINOKIA1") != -1 || 
				BuildConfig.indexOfParam("SFX_MMAPINOKIA2") != -1 || 
				BuildConfig.indexOfParam("SFX_MMAPITHREAD") != -1 || 
				BuildConfig.indexOfParam("SFX_MMAPINOKIA3") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_MMAPI1") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_DOJA") != -1) {
			System.out.println("  [SFX] Doja sounds ");
		} else if (BuildConfig.indexOfParam("SFX_MMAPI2") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_MMAPISIEMENS1") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_SIEMENS1") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_SPF") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_MMF") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_ALERTTYPE") != -1) {
			// nothing to set up for alert types
		} else if (BuildConfig.indexOfParam("SFX_SPRINT") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_DUMMY") != -1) {
			supportPause = true;
			isMmapi = true;
		} else if (BuildConfig.indexOfParam("SFX_MOTOROLA") != -1) {
			supportPause = false;
			isMmapi = true;
		} else {
			System.out.println("  [SFX] Nosound device");
			noSoundDevice = true;
		}
		try {		
			// The include is always written under tmp/ and registered by its bare name in
			// BuildConfig.includes, so it exists even for a build without sound.
			String includeFile = "tmp" + File.separator + "sfx_include.cjavai";
			BuildConfig.includes.add("sfx_include.cjavai");
			PrintStream cjavaFile = new PrintStream(new FileOutputStream(new File(includeFile)));
			FileOutputStream fout = null;
			if (perFileSounds == false) {
				fout = new FileOutputStream(new File("tmp" + File.separator + "SfxData.bin"));
			}
			// tables
			int MAX_SOUNDS = 60000;
			int MAX_GROUPS = 5000;
			int[] sizeTable = new int[MAX_SOUNDS];		// holds size of each sound
			int[] startTable = new int[MAX_SOUNDS];		// holds all sound starting positions
			int[] typeTable = new int[MAX_SOUNDS]; 		// table for soundtypes (for playing)
			int[] indexTable = new int[MAX_SOUNDS]; 	// table for indexes (start table etc.)
			int[] spfTrackTable = new int[MAX_SOUNDS]; 	// This is how many tracks SPF uses (only for spf!)
			int[] spfSizeTable = new int[MAX_SOUNDS]; 	// holds size of each spf track separately
			int[] playLengthTable = new int[MAX_SOUNDS];// holds all sounds' play lengths
			int[] spfRefTable = new int[MAX_SOUNDS]; 	// index of the sound whose spf entries are used
			int[] groupSizeTable = new int[MAX_GROUPS]; // holds number of sounds per group
			int[] groupStartTable = new int[MAX_GROUPS];// holds group starting position
			 
			Object[] groups = sections.keySet().toArray();
			int numSounds = 0;
			int numGroups = 0;
			// In packed mode, separate running counters hand out player and channel numbers.
			// numTypes counts the rows of each type and also serves as the next index for that
			// type; for SPF it counts tracks, not sounds.
			int mmapiPlayers = 0;
			int nextWindowsPlayer = 0;
			int nextOtaChannel = 0;
			int nextToneIndex = 0;
			int[] numTypes = new int[SOUNDTYPE_COUNT];
			boolean[] supportType = new boolean[SOUNDTYPE_COUNT]; 
			for (int i = 0; i < numTypes.length; i++) {
				numTypes[i] = 0;
				supportType[i] = false;
			}
			// Each section is one group. Its sounds are numbered one after another from
			// groupStartNumber, which is why a group can be described by a start and a size.
			for (int i = 0; i < groups.length; i++) {
				String group = (String)groups[i];
				boolean hasGroupSound = false;
				int groupStartNumber = numSounds;
				cjavaFile.println();
				ArrayList soundlist = (ArrayList)sections.get(group);
				for (int j = 0; j < soundlist.size(); j++) {
					// Entries are looked up by key in the inherited entries list, and entries
					// whose category is not SOUND are skipped without taking a row.
					KeyValue element = KeyValue.findByKey(entries, (String)soundlist.get(j));
					if (matchesType(element.category) == false) {
						continue;
					}
					if (element.values[0] == null) {
						System.out.println("  [SFX] ERROR: no data found for sound element " + element.key);
						System.exit(1);
					}
					// Only entries that reach the tables take a row number. A NOSOUND entry
					// without REQUIRE_INDEX is printed and gets macros, but it does not advance
					// numSounds.
					boolean addToTables = hasRequireIndex(element.labels);
					int soundtype = 0;
					int playLength = 0;
					if (noSoundDevice == true) {
						soundtype = SOUNDTYPE_NOSOUND; // no soundtype for nosounddevice
					} else {
						soundtype = parseSoundType(element);
					}
					String soundValue = element.values[0].trim();
					// Text from the last '#' onward is dropped only for the console line below;
					// the type, the file and the play length are still read from the full value.
					if (soundValue.lastIndexOf("#") != -1) {
						// cut off everything from the last '#'
						soundValue = soundValue.substring(0, soundValue.lastIndexOf("#"));
					}
					// write information to screen
					System.out.println("  [SFX] " + element.key + " : " + soundValue);
					// check if playtime defined
					String soundV = element.values[0].trim();
					// If the last token is numeric it becomes the play length, so 'WAV hit.wav
					// 500' gives 500; otherwise the length is 0. One numeric last token anywhere
					// turns on SUPPORT_PLAYLENGTHS for the whole build.
					StringTokenizer ts = new StringTokenizer(soundV);
					String lastToken = "";
					while (ts.hasMoreTokens()) {
						lastToken = ts.nextToken();
					}
					try {
						playLength = Integer.parseInt(lastToken);
						supportPlayLengths = true;
					} catch (NumberFormatException nfe) {
						playLength = 0;
					}
					
					// get good name for sound					
					StringTokenizer st = new StringTokenizer(element.values[0].trim());
					// Skips the type token. fname is the second token, or null when the value
					// holds only a type, as with a bare NOSOUND.
					st.nextToken(); // skip first (soundtype);
					String fname = null;
					if (st.hasMoreTokens()) fname = st.nextToken();
					int soundSize = 0;
					// By default the index is the number of earlier rows of this type; the cases
					// below may override it.
					int soundIndex = numTypes[soundtype];
					boolean addDefine = false;					
					// The start offset is recorded before this sound's bytes are written. In
					// per-file mode currentByteOffset never moves, so every start is 0.
					startTable[numSounds] = currentByteOffset;
					// write correct include
					if (soundtype >= 0) {
						String keyName = "SOUND_" + element.key + "_INDEX";
						PropertyWriter.writeIntDefine(cjavaFile, keyName, numSounds);
					}
					// Keys must be unique across all groups, and the messages below say a repeated
					// sound should use a REF entry instead. The key is inserted at position
					// numSounds, so a key's position equals its row for as long as each registered
					// key also takes a row.
					if (!soundNames.contains(element.key)) {
						// Check for uniq name
						soundNames.add(numSounds, element.key);
					} else {
						System.out.println("  [SFX] ERROR: Duplicate sound found: " + element.key);
						System.out.println("  [SFX] Please use SFX_SOUND_soundname pointer in your .sfx file instead!");
						System.exit(1);						
					}
					// write sound element data to file
					switch (soundtype) {
					// NOSOUND macros expand to nothing, and the play length macro gives -1.
					// addDefine stays false, so the shared macros below are not written.
					case SOUNDTYPE_NOSOUND:
						cjavaFile.println("#define sfx_play_" + element.key + "()");
						cjavaFile.println("#define sfx_playExt_" + element.key + "(x,y)");
						cjavaFile.println("#define sfx_stop_" + element.key + "()");
						cjavaFile.println("#define sfx_getPlayLength_" + element.key + "() (-1)");
						soundIndex = 0;
						break;
					// Alert sounds use a built-in alert call instead of data. PLATFORM_DOJA
					// selects the PhoneSystem form and every other build the AlertType form, and
					// the index is the alert code, e.g. INFO gives 3.
					case SOUNDTYPE_ALERT:
						alertIndex = findAlertType(fname);
						if (BuildConfig.indexOfParam("PLATFORM_DOJA") != -1) {
							cjavaFile.println("#define sfx_play_" + element.key + "() PhoneSystem.playSound(PhoneSystem." + ALERT_SOUND_NAMES[alertIndex] + ')');
							cjavaFile.println("#define sfx_playExt_" + element.key + "(priority, loop) PhoneSystem.playSound(PhoneSystem." + ALERT_SOUND_NAMES[alertIndex] + ')');
							cjavaFile.println("#define sfx_stop_" + element.key + "() ");
							cjavaFile.println("#define sfx_getPlayLength_" + element.key + "() (-1)");
						} else {
							cjavaFile.println("#define sfx_play_" + element.key + "() AlertType." + ALERT_TYPE_NAMES[alertIndex] + ".playSound(S.p_display)");
							cjavaFile.println("#define sfx_playExt_" + element.key + "(priority, loop) AlertType." + ALERT_TYPE_NAMES[alertIndex] + ".playSound(S.p_display)");
							cjavaFile.println("#define sfx_stop_" + element.key + "() ");
							cjavaFile.println("#define sfx_getPlayLength_" + element.key + "() (-1)");
						}
						soundIndex = alertIndex;
						break;
					case SOUNDTYPE_MOD:
					case SOUNDTYPE_MID:
					case SOUNDTYPE_OTA:
					case SOUNDTYPE_WAV:
					case SOUNDTYPE_AMR:
					case SOUNDTYPE_MP3:
					case SOUNDTYPE_OGG:
					case SOUNDTYPE_TONE:
						// In per-file mode each file is named after the per-type index, with an
						// extension chosen by type, so the second MID sound becomes
						// '<dataDirectory>/1.mid'. TONE files are converted rather than copied.
						if (perFileSounds) {
							soundIndex = numTypes[soundtype];
							addDefine = true;
							if (soundtype == SOUNDTYPE_TONE) {
								convertRtttlToFile(dataDirectory + '/' + soundIndex + ".tone", fname);
							} else if (soundtype == SOUNDTYPE_MID) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".mid", fname);
							} else if (soundtype == SOUNDTYPE_OTA) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".ott", fname);
							} else if (soundtype == SOUNDTYPE_WAV) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".wav", fname);
							} else if (soundtype == SOUNDTYPE_AMR) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".amr", fname);
							} else if (soundtype == SOUNDTYPE_MOD) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".mod", fname);
							} else if (soundtype == SOUNDTYPE_MP3) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".mp3", fname);
							} else if (soundtype == SOUNDTYPE_OGG) {
								copyDataFile(dataDirectory + '/' + soundIndex + ".ogg", fname);
							}
							soundSize = 0;
						} else {
							// determine player to use
							if (isWindows == true) {
								if (soundtype == SOUNDTYPE_MID || soundtype == SOUNDTYPE_MOD) {
									// Midis and Mods both go to MMAPI players
									soundIndex = mmapiPlayers;
									mmapiPlayers++;
								} else {
									// other sounds are numbered separately
									soundIndex = nextWindowsPlayer;
									nextWindowsPlayer++;
								}
							} else if (soundtype == SOUNDTYPE_OTA) {
								soundIndex = nextOtaChannel;
								nextOtaChannel++;								
							} else if (BuildConfig.indexOfParam("M_SIEMENS") != -1) {
								if (soundtype == SOUNDTYPE_TONE) {
									// Use Tone player
									soundIndex = nextToneIndex;
									nextToneIndex++;
								} else {
									// use MMAPI players
									soundIndex = mmapiPlayers;
									mmapiPlayers++;
								}
							} else {
                                // put all other sounds to separate MMAPI players
                                soundIndex = mmapiPlayers;
                                mmapiPlayers++;
							}
							addDefine = true;
							// write sound
							if (soundtype == SOUNDTYPE_TONE) {
								soundSize = writeRtttlFile(fout, fname);
							} else {
								soundSize = writeSoundFile(fout, fname);
							}
						}
						break;
					// MMF is always copied to its own file named '<index>.mmf' directly under
					// tmpDir, in both modes, and adds nothing to the packed file.
					case SOUNDTYPE_MMF:
						soundIndex = numTypes[soundtype];
						addDefine = true;
						copyDataFile(soundIndex + ".mmf", fname);
						soundSize = 0;
						break;
					// Each track fills the next spfSizeTable slot. For "SPF a.spf b.spf 500",
					// tracks a and b fill slots k and k+1 and 500 is skipped, so numTypes[SPF]
					// counts tracks, not sounds. With one file per sound, track k goes to "<k>.spf".
					case SOUNDTYPE_SPF:
						// first spf file
						addDefine = true;
						// soundIndex is the number of SPF tracks so far, so this sound's tracks
						// take consecutive slots of spfSizeTable starting there. The sound's size
						// is the sum of its track sizes.
						soundSize = perFileSounds ? copyDataFile(dataDirectory + '/' + soundIndex + ".spf", fname) : writeSoundFile(fout, fname);
						spfSizeTable[soundIndex] = soundSize;
						int spfTrack = 1;	
						while (st.hasMoreTokens()) {
							// further spf files; numeric tokens are skipped
							String trackFile = st.nextToken();
							try {
								// A token that parses as an integer, such as the play length, is
								// not a track.
								new Integer(trackFile);
							} catch (Exception e) {
								spfSizeTable[soundIndex + spfTrack] = perFileSounds ? copyDataFile(dataDirectory + '/' + (soundIndex + spfTrack) + ".spf", trackFile) : writeSoundFile(fout, trackFile);
								soundSize += spfSizeTable[soundIndex + spfTrack];
								spfTrack++;
								numTypes[soundtype]++; // spf segments
							}
						}
						// spfTrackTable holds this row's track count, and spfRefTable points the
						// row at itself; REF rows point at the row they copy. The first track is
						// counted in numTypes when the row is added below.
						spfTrackTable[numSounds] = spfTrack;
						spfRefTable[numSounds] = numSounds;
						break;
					case SOUNDTYPE_REF:
						// The first ten characters, the length of the 'SFX_SOUND_' prefix named in
						// the error message below, are dropped to get the referenced key. A
						// shorter name or a missing file token throws.
						String referenceName = fname.substring(10, fname.length());
                        // Check that the referenced sound was already added
						if (soundNames != null && soundNames.indexOf(referenceName) != -1) {
                                int current = soundNames.indexOf(referenceName);
								soundtype = typeTable[current];
								playLength = playLengthTable[current];
								soundIndex = indexTable[current];
								// For an SPF target, spfRefTable sends playback to the track
								// entries of the target row.
								if (soundtype == SOUNDTYPE_SPF) {
									// Use SPF sound. We add a reference to correct entry of spf
									spfRefTable[numSounds] = current;
								}
						} else {
							System.out.println("  [SFX] ERROR: Can't find reference to the sound: " + referenceName);
							System.out.println("  [SFX] Please check that original sound of your SFX_SOUND_soundname pointer exists in your .sfx file!");
							System.exit(1);
						}
						// The row itself is stored under the copied type, so
						// numTypes[SOUNDTYPE_REF] stays 0 and only this flag records that REF is
						// used.
						addDefine = true;
						supportType[SOUNDTYPE_REF] = true;
						break;
					} // end of switching
					// Every type except NOSOUND and ALERT routes its macros through the shared
					// runtime calls, using the row number.
					if (addDefine) {
					// Use common defines for each sound
						cjavaFile.println("#define sfx_playExt_" + element.key + "(priority, loop) sfx_playExt(" + numSounds + ",priority, loop)");
						cjavaFile.println("#define sfx_play_" + element.key + "() sfx_play(" + numSounds + ')');
						cjavaFile.println("#define sfx_stop_" + element.key + "() sfx_stop(" + numSounds + ')');
						cjavaFile.println("#define sfx_getPlayLength_" + element.key + "() sfx_getPlayLength(" + numSounds + ')');
					}
					// Any entry that is not NOSOUND forces a table row and marks that real sound
					// support is needed.
					if (soundtype != SOUNDTYPE_NOSOUND) {
						supportTypeAndIndexTable = true;
						addToTables = true; // Force adding
					}
					// Row numSounds receives the type, index, size and play length, and the row
					// number advances only here. If an entry is skipped, the next entry overwrites
					// its startTable value.
					if (addToTables) {
						supportType[soundtype] = true;
						numTypes[soundtype]++;
						typeTable[numSounds] = soundtype;						
						indexTable[numSounds] = soundIndex;
						sizeTable[numSounds] = soundSize;
						playLengthTable[numSounds] = playLength;
						if (perFileSounds == false) {
							currentByteOffset += soundSize;
						}
						// Alert and NOSOUND rows do not make a group loadable.
						if (soundtype != SOUNDTYPE_NOSOUND && soundtype != SOUNDTYPE_ALERT) {
							hasGroupSound = true;
						}
						numSounds++;
					}
				}
				// A group with no loadable sound gets empty macros and no group number. Otherwise
				// its size counts every row added in it, alerts included.
				if (!hasGroupSound) {
					cjavaFile.println("#define sfx_loadGroup_" + group + "()");
					cjavaFile.println("#define sfx_unloadGroup_" + group + "()");
					cjavaFile.println("#define sfx_stopGroup_" + group + "()");
				} else {
					groupSizeTable[numGroups] = numSounds - groupStartNumber;	
					groupStartTable[numGroups] = groupStartNumber;	
					cjavaFile.println("#define sfx_loadGroup_" + group + "() sfx_loadGroup(" + (numGroups) + ')');
					cjavaFile.println("#define sfx_unloadGroup_" + group + "() sfx_unloadGroup(" + (numGroups) + ')');
					cjavaFile.println("#define sfx_stopGroup_" + group + "() sfx_stopGroup(" + (numGroups) + ')');
					numGroups++;
				}
			}
			if (perFileSounds == false) {
				fout.close();
			}
			// The summary defines and all the tables are written only when some sound mode was
			// selected.
			if (noSoundDevice == false) {
				cjavaFile.println();
				cjavaFile.println("#define SOUND_NUMSOUNDS " + numSounds);
				cjavaFile.println("#define SOUND_NUMGROUPS " + numGroups);
				cjavaFile.println("#define NUM_SOUNDTYPE_NOSOUND " + numTypes[SOUNDTYPE_NOSOUND]);
				cjavaFile.println("#define NUM_SOUNDTYPE_MID     " + numTypes[SOUNDTYPE_MID]);
				cjavaFile.println("#define NUM_SOUNDTYPE_OTA     " + numTypes[SOUNDTYPE_OTA]);
				cjavaFile.println("#define NUM_SOUNDTYPE_WAV     " + numTypes[SOUNDTYPE_WAV]);
				cjavaFile.println("#define NUM_SOUNDTYPE_AMR     " + numTypes[SOUNDTYPE_AMR]);
				cjavaFile.println("#define NUM_SOUNDTYPE_ALERT   " + numTypes[SOUNDTYPE_ALERT]);
				cjavaFile.println("#define NUM_SOUNDTYPE_SPF     " + numTypes[SOUNDTYPE_SPF]);
				cjavaFile.println("#define NUM_SOUNDTYPE_MMF     " + numTypes[SOUNDTYPE_MMF]);
				cjavaFile.println("#define NUM_SOUNDTYPE_MOD     " + numTypes[SOUNDTYPE_MOD]);
				cjavaFile.println("#define NUM_SOUNDTYPE_MP3     " + numTypes[SOUNDTYPE_MP3]);
				cjavaFile.println("#define NUM_SOUNDTYPE_OGG     " + numTypes[SOUNDTYPE_OGG]);
				cjavaFile.println("#define NUM_SOUNDTYPE_TONE    " + numTypes[SOUNDTYPE_TONE]);
				cjavaFile.println("#define NUM_SOUNDTYPE_REF     " + numTypes[SOUNDTYPE_REF]);
				cjavaFile.println("#define NUM_MMAPIPLAYERS      " + mmapiPlayers);
				if (supportType[SOUNDTYPE_NOSOUND]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_NOSOUND ");
				if (supportType[SOUNDTYPE_MID]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_MID     ");
				if (supportType[SOUNDTYPE_OTA]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_OTA     ");
				if (supportType[SOUNDTYPE_WAV]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_WAV     ");
				if (supportType[SOUNDTYPE_AMR]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_AMR     ");
				if (supportType[SOUNDTYPE_ALERT]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_ALERT   ");
				if (supportType[SOUNDTYPE_SPF]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_SPF     ");
				if (supportType[SOUNDTYPE_MMF]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_MMF     ");
				if (supportType[SOUNDTYPE_MOD]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_MOD     ");
				if (supportType[SOUNDTYPE_MP3]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_MP3     ");
				if (supportType[SOUNDTYPE_OGG]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_OGG     ");
				if (supportType[SOUNDTYPE_TONE]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_TONE    ");
                if (supportType[SOUNDTYPE_REF]) cjavaFile.println("#define SUPPORT_SOUNDTYPE_REF     ");
				// count possible cases to optimize memory usage!
                boolean onlyOneType = true;
				boolean sameStartIndex = true;
				int onlyType = -1;
				for (int i = 0; i < numSounds; i++) {
					// Check if types are the same, then no need for typeTable
					int type = typeTable[i];
					if (i == 0) onlyType = type;
					if (type != onlyType) onlyOneType = false;
					if (indexTable[i] != i) sameStartIndex = false;
				}
				// The type table or index table may be dropped only when
				// SFXPARAM_SUPPORT_NO_TYPEORINDEX_TABLE is set; otherwise both are always emitted.
				if (BuildConfig.indexOfParam("SFXPARAM_SUPPORT_NO_TYPEORINDEX_TABLE") == -1) {
					onlyOneType = false;
					sameStartIndex = false;
				}
				// Element widths differ: the group tables and the index table are short, the type
				// table is byte, and the start, size and play length tables are int.
				IndexTables.addTable("SOUND_GROUPSIZETABLE", IndexTables.TYPE_SHORT, groupSizeTable, numGroups);
				IndexTables.addTable("SOUND_GROUPSTARTTABLE", IndexTables.TYPE_SHORT, groupStartTable, numGroups);
				IndexTables.addTable("SOUND_STARTTABLE", IndexTables.TYPE_INT, startTable, numSounds);
				if (onlyOneType) {
					cjavaFile.println("#define SOUND_NO_TYPETABLE");
					cjavaFile.println("#define SOUND_ONLYTYPE " + onlyType);
				} else {
					// add typetable
					IndexTables.addTable("SOUND_TYPETABLE", IndexTables.TYPE_BYTE, typeTable, numSounds);
				}
				if (sameStartIndex) {
					cjavaFile.println("#define SOUND_NO_INDEXTABLE");
				} else {
					// Add index table
					IndexTables.addTable("SOUND_INDEXTABLE", IndexTables.TYPE_SHORT, indexTable, numSounds);
				}
				// Once any entry had a numeric last token, play lengths are emitted for every row.
				if (supportPlayLengths) {
					cjavaFile.println("#define SUPPORT_PLAYLENGTHS");
					IndexTables.addTable("SOUND_PLAYLENGTHS", IndexTables.TYPE_INT, playLengthTable, numSounds);
				}
				// Sizes are needed only to slice the packed file, so per-file builds leave this
				// table out.
				if (perFileSounds == false) {
					IndexTables.addTable("SOUND_SIZETABLE", IndexTables.TYPE_INT, sizeTable, numSounds);
				}
				if (supportType[SOUNDTYPE_SPF]) {
					IndexTables.addTable("SOUND_SPF_TRACKTABLE", IndexTables.TYPE_INT, spfTrackTable, numSounds);
					// The SPF size table is sized by the total track count, not by the row count.
					// The reference table is added only when some REF row exists.
					IndexTables.addTable("SOUND_SPF_SIZETABLE", IndexTables.TYPE_INT, spfSizeTable, numTypes[SOUNDTYPE_SPF]);
                    if (supportType[SOUNDTYPE_REF]) {
					    IndexTables.addTable("SOUND_SPF_SPFREFTABLE", IndexTables.TYPE_INT, spfRefTable, numSounds);
                    }
				}
				// When no entry is anything but NOSOUND, the SOUND build parameter is removed
				// instead of defining INCLUDE_SOUND_SUPPORT.
				if (supportTypeAndIndexTable) {
					cjavaFile.println("#define INCLUDE_SOUND_SUPPORT");
				} else {
					// no real sounds, drop the SOUND parameter
					BuildConfig.removeParam(BuildConfig.indexOfParam("SOUND"));					
				}
				
				// copy SfxData.bin to the data files if it has content
				if (perFileSounds == false) {
					// The packed file is copied to BuildConfig.tmpDir + "s" only when at least one
					// byte was written.
					if (currentByteOffset > 0) {
						TextUtils.copyFileSafe("tmp" + File.separator + "SfxData.bin", BuildConfig.tmpDir + 's');
					}
				}
			}
			cjavaFile.close();
		} catch (Exception err) {
			// An exception here ends the build, as the System.exit paths do.
			err.printStackTrace();
			System.out.println("Exception writing sound data!");
			System.exit(1);
		}
	}

	/**
	 * Passes the writer on to ResourceWriter and resets the static soundNames. Because the list is
	 * shared, each new generator also clears the keys that any earlier one registered.
	 */
	public SfxGenerator(ResourceWriter writer) {
		super(writer);
		soundNames = new Vector();
	}

}
