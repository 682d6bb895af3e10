/*
 * Replays a recorded card session from a text log. connectRaw parses the file named by the
 * InputFile setting of the active VirtualTerminal into parallel lists of command hex, response hex
 * and timing, then performs the first reset. resetRaw and transmitRaw turn the outgoing bytes into
 * lowercase hex, find a recorded entry through findMatching and return its response. The cursors
 * current and fallback persist between calls, so lookups follow the recording in order while still
 * allowing repeats and near matches. connectRaw must run before any reset or transmit, since it
 * creates the lists.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.data.VirtualSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class VirtualRun implements VirtualSession {
	/**
	 * OTHER scans for the start of an entry, and RESET, COMMAND and RESPONSE collect the rest of
	 * it; the parser never assigns PPS, and reaching it throws.
	 */
	protected enum State { RESET, PPS, COMMAND, RESPONSE, OTHER };
	
	/**
	 * Index-aligned: entry i holds the command hex, the response hex and the timing recorded for
	 * it, and an entry's response is added only when its block ends.
	 */
	protected ArrayList<String> commands, responses;
	protected ArrayList<Timing> timings;
	/**
	 * current is the next index to try; fallback marks the start of the earlier window that
	 * findMatching searches again.
	 */
	protected int fallback, current;
	
	/**
	 * Finds the recorded command matching the given one. Searches forward from the current position,
	 * falls back to earlier entries and finally to a match of the first 8 hex digits.
	 * @return index of the matching entry, or -1 if there is none
	 */
	protected int findMatching(String  command) {
		// Strips spaces and other non-hex characters so the lookup compares bare lowercase hex,
		// the form in which connectRaw stores commands.
		String search = command.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
		// The log stores only resets, so a power-on-and-reset request is looked up as a plain
		// reset.
		if (search.equals(StringUtil.toHexString(VirtualTerminalIf.VOP_POWER_ON_AND_RESET[0], 2)))
			search = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
		
		int back = fallback;
		int origin = current;
		// The forward search runs from current while fallback moves in lockstep, so each step also
		// tests one entry of the earlier window [back, origin). Example: commands a,b,c with
		// fallback 1 and current 2, searching b: c fails, entry 1 matches, so 1 is returned and
		// current becomes 2 again, replaying the repeated command.
		while (current < commands.size() && !search.equals(commands.get(current))) {
			if (fallback < origin && search.equals(commands.get(fallback))) {
				current = fallback;
				return current++;
			} else {
				current++;
				fallback++;
			}
		}
		// On a forward hit the window restarts at the old position, so the skipped entries stay
		// reachable.
		if (current < commands.size()) {
			fallback = origin;
			return current++;
		}
		
		// A second pass from the window start accepts an exact match or one whose first 8 hex
		// digits (four bytes) agree.
		current = back;
		while (current < commands.size() && !search.equals(commands.get(current))) {
			if (search.length() >= 8 && commands.get(current).length() >= 8) {
				if (search.substring(0, 8).equals(commands.get(current).substring(0, 8))) {
					fallback = current;
					return current++;
				} 
			} 
			current++;
		}
		if (current < commands.size()) {
			fallback = current;
			return current++;
		}
		// With no match both cursors are restored, leaving the replay position unchanged.
		fallback = back;
		current = origin;
		
		return -1;
	}

	@Override
	public ByteResponse connectRaw() {
		try {
			commands = new ArrayList<String>();
			responses = new ArrayList<String>();
			timings = new ArrayList<Timing>();
			fallback = current = 0;
			
			// VirtualTerminal sets itself active before creating this session, which is how the
			// file path is found here.
			String path = VirtualTerminal.getActiveInstance().getConfigSection().getValue("InputFile", (String) null);
			assert path != null : "Missing 'InputFile' entry in TRX file: " + VirtualTerminal.getActiveInstance().getConfigSection();
			final File file = new File(path);
			
			// state2 keeps the last ATR seen, starting from a fixed default, and is reused for
			// reset blocks that end on a blank line without an ATR answer.
			String command = null, line, hex, str, state2 = "3b9f", separator = "  ";
			String signature1 = "[^ ]+ *RESP.*";
			State  state = State.OTHER;
			try (LineNumberReader in = new LineNumberReader(new FileReader(file))) {
				while ((line = in.readLine()) != null) {
					line = line.trim();
					switch (state) {
						default:
						case OTHER: 			// move to next section
							// An ATR line ending in ': <ms>' opens a reset entry: the reset
							// command and its timing are stored now, and the answer is stored in
							// RESET.
							if (line.startsWith("ATR") && line.contains(" time ") && line.matches("ATR" + ".*" + "\\: *[0-9]+")) {
								state = State.RESET;
								str = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
								commands.add(str);
								String timing = line.substring(line.lastIndexOf(':') +1).trim();
								timings.add(new Timing(Integer.parseInt(timing), TimeUnit.MILLISECONDS, false));
							}
							else if (line.contains("APDU:")
									&& line.contains(">")
									&& line.matches("[^ ]+\\> *APDU.*")) {
								state = State.COMMAND;
								command = line.substring(line.lastIndexOf(':') +1).trim();
								// Only the hex column before the double-space separator is kept; a
								// line not starting with three hex byte groups gives an empty
								// command.
								if (command.matches("[0-9A-Fa-f][0-9A-Fa-f] [0-9A-Fa-f][0-9A-Fa-f] [0-9A-Fa-f][0-9A-Fa-f] .*"))
									command = command.substring(0, command.indexOf(separator));
								else
									command = "";
							}
							break;
						case RESET:				// read RESET answer
							if (line.startsWith("<") && line.contains("ATR") && line.matches("\\<[^ ]+ *ATR" + ".*")) {
								state = State.OTHER;
								str = line.substring(line.indexOf('[')+1);
								hex = str.substring(0, str.indexOf(']'));
								hex = hex.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
								responses.add(hex);
								state2 = hex;
							} else if (line.length() <=  0) {
								state = State.OTHER;
								responses.add(state2);
							}
							break;
						case PPS:				// read PPS answer
							throw new UnsupportedOperationException("Not supported yet.");
						case COMMAND:			// read remaining command data up to the response header
							// A response header, a status line or a blank line ends the command; a
							// blank line stands in as status EEEE so the entry still gets a
							// response.
							if (line.startsWith("<") && line.contains("RESP") && line.matches("\\<" + signature1)) {
								state = State.RESPONSE;
							} else if (line.startsWith("SW12:")) {
								state = State.RESPONSE;
							} else if (line.contains("SW12:") && line.startsWith("<")) {
								state = State.RESPONSE;
							} else if (line.length() <= 0) {
								state = State.RESPONSE;
								line = "SW12:EEEE";
							} else if (line.contains(separator)) {
								command += line.substring(0, line.indexOf(separator));
							}
							if (state == State.RESPONSE) {
								hex = command.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
								commands.add(hex);
								
								// command is reused as the response buffer, starting with the text
								// after the header's last colon.
								command = line.substring(line.lastIndexOf(':') +1).trim();
								if (command.contains(separator))
									command = command.substring(0, command.indexOf(separator));
							}
							break;
						case RESPONSE:		// read "elapsed time" and response payload
							// An elapsed line or a blank line closes the entry; a blank line gives
							// a 1 ms timing.
							if (line.startsWith("elapsed") || line.length() <= 0) {
								state = State.OTHER;
								hex = command.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
								responses.add(hex);
								command = null;
								String timing = line.length() <= 0 ? "1" : line.substring(line.lastIndexOf(':') +1).trim();
								timings.add(new Timing(Integer.parseInt(timing), TimeUnit.MILLISECONDS, false));
							} else {
								if (line.contains("SW12:")) {
									// Only the four hex digits after the colon are appended.
									command += line.substring(line.indexOf(":") +1).trim().substring(0, 4);
								} else {
									command += line.substring(0, line.indexOf(separator));
								}
							}
							break;
					}
				}
			}
		
			// Consumes the first recorded reset and returns its answer.
			return resetRaw();
		}
		catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public ByteResponse disconnectRaw() {
		// Later resets or transmits need a fresh connectRaw.
		commands = null;
		responses = null;
		return null;
	}

	@Override
	public ByteResponse resetRaw() {
		String cmd = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
		int idx = findMatching(cmd);
		if (idx < 0)
			return null;

		// Each hex pair becomes ' xx', so recorded 'aabb' gives '0x:20 aa bb'; the 20 ahead of the
		// recorded bytes equals VOP_OK.
		return new ByteResponse(timings.get(idx), "0x:20" + responses.get(idx).replaceAll("..", " $0"));
	}

	@Override
	public ByteResponse transmitRaw(ByteCommand command) {
		String cmd = StringUtil.toHexString(command.toByteArray(), 2).replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
		
		// Power-off is answered directly with 20 and a default timing, without consuming a
		// recorded entry.
		if (cmd.equals(StringUtil.toHexString(VirtualTerminalIf.VOP_POWER_OFF[0], 2)))
			return new ByteResponse(new Timing(), "0x:20");
		
		int idx = findMatching(cmd);
		if (idx < 0)
			return null;
		
		// Single-byte terminal commands get the 20 prefix, while card commands return only the
		// recorded bytes. Example: recorded '9000' for a four-byte APDU gives '0x: 90 00'.
		return new ByteResponse(timings.get(idx), (cmd.length() <= 2 ? "0x:20" : "0x:") + responses.get(idx).replaceAll("..", " $0"));
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
