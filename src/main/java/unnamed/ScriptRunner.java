/*
 * Runs a compiled bytecode script for a page. load reads a versioned stream into a packed
 * instruction table, constant strings, global int and string variables and optional JSON arrays.
 * run then decodes and executes one instruction at a time until the program counter passes the end
 * or the shared stop flag clears. Registers live in the current StateSnapshot frame: PUSH and CALL
 * save it on a stack, and POP and RET restore it. CALLNATIVE routes by name prefix to the view,
 * graphics, phone, db, contact, file and time handlers. Many of these register a callback runner
 * that shares the code, globals, lock and stop flag but starts with its own fresh frame. The host
 * later runs those callbacks synchronously through the fire methods, paint, commandAction and
 * replyRequest.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so OPENTHREAD can start a clone on its own thread, and CommandListener so
 * message-box buttons come back through commandAction.
 */
public final class ScriptRunner implements Runnable, CommandListener {
    /**
     * Indexed by opcode, so the order must match the cases in execute: index 16 is MOVSTR, index
     * 39 is JMP and index 75 is NOTIFYSTR. Within this class, formatInstruction uses it to print
     * instructions for logs and error messages.
     */
    public static final String[] opcodeNames = {
        "END", "PUSH", "POP", "POPCONT",
        "ADD", "SUB", "MUL", "DIV", "MOD", "LSH", "RSH", "AND", "OR", "XOR", "NOT",
        "MOVINT", "MOVSTR", "SWAPINT", "SWAPSTR", "COPYINT", "COPYSTR",
        "LOADINTVAR", "SAVEINTVAR", "LOADSTRVAR", "SAVESTRVAR",
        "LOADINTID", "SAVEINTID", "LOADSTRID", "SAVESTRID",
        "LOADINTIDX", "SAVEINTIDX", "LOADSTRIDX", "SAVESTRIDX",
        "JE", "JNE", "JL", "JLE", "JG", "JGE", "JMP",
        "SLEEP", "CALL", "RET", "CALLNATIVE", "TOSTR", "TOINT",
        "STRLEN", "STRCMP", "SUBSTR", "STRCAT", "STRREPLACE",
        "WAIT", "OPENTHREAD", "LBLTOINT", "URLENCODE",
        "ALOADVAR", "ASAVEVAR", "ACOPY", "ASWAP", "AEQL", "ASIZE",
        "ATOSTR", "AFROMSTR", "AHASKEY", "AGETK", "ASETK", "AGETI", "ASETI",
        "ADELI", "ADELK", "AAPPEND", "AINSERT", "AGETTYPEK", "AGETTYPEI",
        "WAITSTR", "NOTIFYSTR"
    };

    /**
     * Per-item listeners are created lazily by the view.onItem* calls. Each one maps item names to
     * handler instruction indexes in entries and holds an owner runner that executes them.
     */
    private SessionHolder selectListener;
    private SessionHolder focusListener;
    private SessionHolder unfocusListener;
    private SessionHolder stateListener;

    /**
     * Instruction indexes of the single-slot event handlers, where -1 means none is registered.
     * Each is set together with the matching runner below, so a runner is non-null whenever its
     * handler index is non-negative.
     */
    private int keyHandler = -1;
    private int paintHandler = -1;
    private int commandHandler = -1;
    private int progressHandler = -1;
    private int menuHandler = -1;
    private int leaveHandler = -1;
    private int imagesHandler = -1;
    private int shownHandler = -1;
    /**
     * Clones of this runner that execute the handlers. Because each has its own frame, a handler
     * fired by a UI event does not overwrite the registers of the main script.
     */
    private ScriptRunner keyRunner = null;
    private ScriptRunner paintRunner = null;
    private ScriptRunner commandRunner = null;
    private ScriptRunner progressRunner = null;
    private ScriptRunner menuRunner = null;
    private ScriptRunner leaveRunner = null;
    private ScriptRunner imagesRunner = null;
    private ScriptRunner shownRunner = null;

    /**
     * Packed instruction bytes. codeOffsets[i] is the byte position where instruction i starts, so
     * frame.pc counts instructions, not bytes.
     */
    private byte[] code;
    private int[] codeOffsets;

    public ListScreen host;
    /**
     * Holds the current registers and program counter. PUSH, POP, CALL and RET replace this
     * object, so nothing should keep a reference to the old frame across those opcodes.
     */
    public StateSnapshot frame = new StateSnapshot(null);
    private Stack frameStack = new Stack();
    /**
     * Set only by paint, on this runner and on the paint runner. graphicsApi does nothing while it
     * is null.
     */
    private javax.microedition.lcdui.Graphics graphics;
    /**
     * The copy constructor assigns these global tables and the constant pool by reference, so a
     * SAVEINTVAR, SAVESTRVAR or ASAVEVAR in any clone is seen by every runner built from the same
     * load.
     */
    private int[] intVars;
    private String[] strVars;
    private JsonObject[] arrayVars;
    private String[] constStrings;
    /**
     * Shared monitor for the whole runner family. WAIT blocks on it, while stop, event dispatch
     * and the progress and command handlers call notifyAll on it.
     */
    private Object lock;
    /**
     * The flag is held in a one-element array so the array object can be shared with clones.
     * Clearing element 0 from any runner stops the run loops of all of them.
     */
    private volatile boolean[] running = {true};

    /**
     * Set from the host's base URL. It tags log lines and is the fallback key for the db calls.
     */
    private String name;

    /**
     * Copies only the shared parts: host, name, code, tables, lock and stop flag. The frame, frame
     * stack, graphics, handler indexes and listeners keep their field initialisers, so a clone
     * starts with a fresh StateSnapshot and no handlers. Passing null yields a runner with all of
     * these unset.
     */
    private ScriptRunner(ScriptRunner other) {
        if (other != null) {
            host = other.host;
            name = other.name;
            code = other.code;
            codeOffsets = other.codeOffsets;
            intVars = other.intVars;
            strVars = other.strVars;
            arrayVars = other.arrayVars;
            constStrings = other.constStrings;
            lock = other.lock;
            running = other.running;
        }
    }

    /**
     * Creates the lock here, so this runner and every clone made from it share one monitor.
     */
    public ScriptRunner(ListScreen host, InputStream input) throws IOException {
        this.host = host;
        this.name = host.getBaseUrl();
        this.lock = new Object();
        load(input);
    }

    /**
     * Stream layout: a short version, a short int-variable count, a short string-variable count, a
     * short constant count followed by that many length-prefixed UTF-8 constants, an int
     * instruction count followed by the instructions, and then, if bytes remain, a short array
     * count followed by that many JSON strings. Any version other than 1 returns at once and
     * leaves every table unset.
     */
    private void load(InputStream input) throws IOException {
        int version = StreamUtil.readShortFromStream(input);

        if (version != 1) {
            return;
        } else {
            int intVarCount = StreamUtil.readShortFromStream(input);
            intVars = new int[intVarCount];
            int strVarCount = StreamUtil.readShortFromStream(input);
            strVars = new String[strVarCount];
            TextUtil.clearArray(strVars);

            int constCount = StreamUtil.readShortFromStream(input);
            constStrings = new String[constCount];
            for (int i = 0; i < constCount; i++) {
                // Each constant goes through nullToEmpty, the same call setStrReg applies to
                // register writes.
                constStrings[i] = TextUtil.nullToEmpty(TextUtil.decodeUtf8(StreamUtil.readVarLengthBytes(input)));
            }

            int codeLength = StreamUtil.readIntFromStream(input);
            ByteArrayOutputStream codeBuffer = new ByteArrayOutputStream();
            // Starts at -1 and is incremented before each byte is recorded, so the first byte sits
            // at offset 0. Example: opcode, count 1 and argument bytes 0x81 0x05 land at offsets 0
            // to 3, and the next instruction starts at offset 4.
            int offset = -1;
            codeOffsets = new int[codeLength];

            // Each instruction: opcode byte, argument count byte, then arguments whose bytes continue while the high bit is set
            for (int i = 0; i < codeLength; i++) {
                int opcode = input.read();
                offset++;
                codeBuffer.write(opcode);
                codeOffsets[i] = offset;
                // Read as a whole byte here, but run reads it back as a signed Java byte, so
                // counts above 127 would come back negative and no arguments would be decoded.
                int argCount = input.read();
                offset++;
                codeBuffer.write(argCount);

                // Argument bytes are copied as they are. They are turned into ints only at run
                // time by StreamUtil.readVarIntAt, starting from the offset after the count byte.
                for (int j = 0; j < argCount; j++) {
                    int argByte;
                    do {
                        argByte = input.read();
                        if (argByte < 0) {
                            // a script cut short: -1 would read as "more bytes follow" forever
                            throw new java.io.EOFException();
                        }
                        offset++;
                        codeBuffer.write(argByte);
                    } while ((argByte & 0x80) != 0);
                }
            }

            code = codeBuffer.toByteArray();
            codeBuffer.close();

            // In debug mode the code forces a collection and logs free memory. FMO1 and FMO2
            // bracket the loading of the JSON array section.
            if (MORANGE.instance.debug) {
                System.gc();
                long freeMem = Runtime.getRuntime().freeMemory();
                MORANGE.logMessage(new StringBuffer().append("FMO1: ").append(freeMem).toString());
            }

            // The array section is read only when the stream still reports available bytes.
            // Otherwise arrayVars stays null, so a script without this section must not use
            // ALOADVAR or ASAVEVAR, which index it.
            if (input.available() > 0) {
                int jsonCount = StreamUtil.readShortFromStream(input);
                arrayVars = new JsonObject[jsonCount];

                for (int i = 0; i < jsonCount; i++) {
                    String json = TextUtil.decodeUtf8(StreamUtil.readVarLengthBytes(input));
                    arrayVars[i] = new JsonObject(json);
                }
            }

            if (MORANGE.instance.debug) {
                System.gc();
                long freeMem = Runtime.getRuntime().freeMemory();
                MORANGE.logMessage(new StringBuffer().append("FMO2: ").append(freeMem).toString());
                return;
            }
        }
    }

    /**
     * The run loops of this runner and every clone that shares the flag check it before their next
     * instruction. notifyAll wakes any WAIT blocked on the shared lock. A SLEEP, a WAITSTR or a
     * synchronous request wait is not woken by this call.
     */
    public final void stop() {
        running[0] = false;

        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Saves the current frame object, still holding the pc of the PUSH or CALL, and continues in a
     * new snapshot built from it. A later POP or RET restores that pc, and execute then adds one,
     * so execution continues right after the saving instruction.
     */
    private synchronized void pushFrame() {
        frameStack.push(frame);
        frame = new StateSnapshot(frame);
    }

    /**
     * With an empty stack the frame is left as it is, so an unmatched POP or RET keeps the current
     * registers and pc.
     */
    private synchronized void popFrame() {
        if (frameStack.empty()) {
        } else {
            frame = (StateSnapshot) frameStack.pop();
        }
    }

    // Like run(), but ignores the stop flag and gives up after five minutes
    private void runBounded() {
        // The 300000 ms limit (five minutes) is checked only between instructions, so a single
        // blocking SLEEP or WAIT can run past it. Errors are only logged here; run also shows them
        // on screen.
        long startTime = System.currentTimeMillis();
        MORANGE.logMessage("OL1");
        // Slot 0 holds the opcode and slots 1 to 6 the arguments, so an instruction can carry at
        // most six arguments; AGETI uses all six. Slots beyond the current count keep values from
        // earlier instructions and are not cleared.
        int[] instruction = new int[7];
        // Kept in a one-element array so readVarIntAt can advance the byte position across
        // successive argument reads.
        int[] pcHolder = new int[1];

        // Declared outside the try so the catch block can still print the instruction that failed.
        byte argCount = 0;
        // END sets pc to the last index, and execute then increments it to codeOffsets.length,
        // which ends this loop.
        while (frame.pc < codeOffsets.length) {
            if (System.currentTimeMillis() - startTime >= 300000L) {
                break;
            }

            try {
                int offset = codeOffsets[frame.pc];
                // The opcode is read as a signed byte, so an opcode byte above 127 becomes
                // negative, matches no case in execute, and only advances pc.
                instruction[0] = code[offset++];
                argCount = code[offset++];
                pcHolder[0] = offset;

                for (int i = 1; i <= argCount; i++) {
                    instruction[i] = StreamUtil.readVarIntAt(code, pcHolder);
                }

                if (MORANGE.instance.debugExtended) {
                    System.out.println(new StringBuffer().append("[").append(frame.pc).append("]: ")
                            .append(formatInstruction(instruction, argCount, constStrings)).toString());
                }

                execute(instruction);
            } catch (Throwable error) {
                MORANGE.logMessage(new StringBuffer().append("OL.error: ").append(error)
                        .append(" ").append(formatInstruction(instruction, argCount, constStrings)).toString());
                break;
            }
        }

        MORANGE.logMessage(new StringBuffer().append("OL2 ").append(name).append(" ")
                .append(System.currentTimeMillis() - startTime).append(" ms").toString());
    }

    /**
     * Also used synchronously by every event dispatcher, which sets the clone's pc to the handler
     * and calls run on the caller's thread. Only OPENTHREAD gives a runner its own thread.
     */
    public final void run() {
        long startTime = System.currentTimeMillis();
        MORANGE.logMessage(new StringBuffer().append("VS1 ").append(name).toString());
        int[] instruction = new int[7];
        int[] pcHolder = new int[1];

        byte argCount = 0;
        // Unlike runBounded, this loop stops as soon as the shared running flag is cleared, and it
        // has no time limit.
        while (frame.pc < codeOffsets.length && running[0]) {
            try {
                int offset = codeOffsets[frame.pc];
                instruction[0] = code[offset++];
                argCount = code[offset++];
                pcHolder[0] = offset;

                for (int i = 1; i <= argCount; i++) {
                    instruction[i] = StreamUtil.readVarIntAt(code, pcHolder);
                }

                if (MORANGE.instance.debugExtended) {
                    System.out.println(new StringBuffer().append("[").append(frame.pc).append("]: ")
                            .append(formatInstruction(instruction, argCount, constStrings)).toString());
                }

                execute(instruction);
            } catch (Throwable error) {
                String errorMsg = new StringBuffer().append("VError: ").append(error).toString();

                // Formatting can itself throw, for example for an opcode outside opcodeNames, so
                // it is guarded separately and the basic message is still logged.
                try {
                    errorMsg = new StringBuffer().append(errorMsg).append(" ")
                            .append(formatInstruction(instruction, argCount, constStrings)).toString();
                } catch (Exception formatError) {
                    MORANGE.logMessage(new StringBuffer().append("VError1: ").append(formatError).toString());
                }

                MORANGE.logMessage(errorMsg);
                // Unlike runBounded, the error is also shown to the user on the current screen
                // before the run ends.
                BaseScreen.display.currentScreen.showWithType(errorMsg, 1);
                break;
            }
        }

        MORANGE.logMessage(new StringBuffer().append("VS2 ").append(name).append(" ")
                .append(System.currentTimeMillis() - startTime).append(" ms").toString());
    }

    /**
     * Register indexes come straight from instruction arguments. An out-of-range index throws
     * ArrayIndexOutOfBoundsException, which ends the run.
     */
    private int getIntReg(int index) {
        return frame.ints[index];
    }

    private void setIntReg(int index, int value) {
        frame.ints[index] = value;
    }

    private String getStrReg(int index) {
        return frame.strings[index];
    }

    /**
     * Every register write made through this method goes through nullToEmpty. Direct writes to
     * frame.strings elsewhere, such as the db.load result or fireKey's key name, skip it.
     */
    private void setStrReg(int index, String value) {
        frame.strings[index] = TextUtil.nullToEmpty(value);
    }

    /**
     * An unset array register is filled with a new empty JsonObject on first read, so array
     * opcodes never see null. The new object stays in the frame, and later reads return the same
     * one.
     */
    private JsonObject getArrayReg(int index) {
        if (frame.objects[index] == null) {
            frame.objects[index] = new JsonObject();
        }

        return frame.objects[index];
    }

    /**
     * Can store null, for example when ALOADVAR reads an empty global. The next getArrayReg on
     * that register then replaces it with an empty object.
     */
    private void setArrayReg(int index, JsonObject value) {
        frame.objects[index] = value;
    }

    /**
     * Points pc at the last instruction rather than past the end. After END, execute's increment
     * moves pc to codeOffsets.length. The event dispatchers call this and then overwrite pc with
     * the handler index.
     */
    public final void jumpToEnd() {
        frame.pc = codeOffsets.length - 1;
    }

    /**
     * Each case reads its operands from instruction[1..]. Most operands are register indexes into
     * the current frame; MOVINT and LBLTOINT values and jump targets are used as they are. pc is
     * incremented once after the switch, even after a jump, so jumps store target minus one. An
     * unknown opcode only advances pc.
     */
    private void execute(int[] instruction) throws Exception {
        switch (instruction[0]) {
            case 0:
                jumpToEnd();
                break;
            case 1:
                pushFrame();
                break;
            // POP restores the saved frame including its pc, so execution continues right after
            // the matching PUSH and anything done since is discarded.
            case 2:
                popFrame();
                break;
            // Restores the saved registers but keeps the current position, so execution continues
            // after this instruction instead of going back to the PUSH.
            case 3:
                int savedCounter = frame.pc;
                popFrame();
                frame.pc = savedCounter;
                break;
            case 4:
                setIntReg(instruction[1], getIntReg(instruction[2]) + getIntReg(instruction[3]));
                break;
            case 5:
                setIntReg(instruction[1], getIntReg(instruction[2]) - getIntReg(instruction[3]));
                break;
            case 6:
                setIntReg(instruction[1], getIntReg(instruction[2]) * getIntReg(instruction[3]));
                break;
            // A zero divisor in DIV or MOD throws ArithmeticException, which ends the run.
            case 7:
                setIntReg(instruction[1], getIntReg(instruction[2]) / getIntReg(instruction[3]));
                break;
            case 8:
                setIntReg(instruction[1], getIntReg(instruction[2]) % getIntReg(instruction[3]));
                break;
            // Java shift rules apply: only the low five bits of the count are used, so a shift by
            // 33 acts like a shift by 1. RSH keeps the sign.
            case 9:
                setIntReg(instruction[1], getIntReg(instruction[2]) << getIntReg(instruction[3]));
                break;
            case 10:
                setIntReg(instruction[1], getIntReg(instruction[2]) >> getIntReg(instruction[3]));
                break;
            case 11:
                setIntReg(instruction[1], getIntReg(instruction[2]) & getIntReg(instruction[3]));
                break;
            case 12:
                setIntReg(instruction[1], getIntReg(instruction[2]) | getIntReg(instruction[3]));
                break;
            case 13:
                setIntReg(instruction[1], getIntReg(instruction[2]) ^ getIntReg(instruction[3]));
                break;
            case 14:
                setIntReg(instruction[1], ~getIntReg(instruction[2]));
                break;
            // Stores argument 2 itself, not a register value.
            case 15:
                setIntReg(instruction[1], instruction[2]);
                break;
            // Argument 2 indexes the constant pool loaded by load.
            case 16:
                setStrReg(instruction[1], constStrings[instruction[2]]);
                break;
            case 17:
                int tempInt = getIntReg(instruction[1]);
                setIntReg(instruction[1], getIntReg(instruction[2]));
                setIntReg(instruction[2], tempInt);
                break;
            case 18:
                String tempStr = getStrReg(instruction[1]);
                setStrReg(instruction[1], getStrReg(instruction[2]));
                setStrReg(instruction[2], tempStr);
                break;
            case 19:
                setIntReg(instruction[1], getIntReg(instruction[2]));
                break;
            case 20:
                setStrReg(instruction[1], getStrReg(instruction[2]));
                break;
            // Opcodes 21 to 24 move values between frame registers and the global tables, which
            // every clone shares.
            case 21:
                setIntReg(instruction[1], intVars[instruction[2]]);
                break;
            case 22:
                intVars[instruction[1]] = getIntReg(instruction[2]);
                break;
            case 23:
                setStrReg(instruction[1], strVars[instruction[2]]);
                break;
            case 24:
                strVars[instruction[1]] = getStrReg(instruction[2]);
                break;
            // Opcodes 25 to 28 find a widget by the key held in a string register. Loads take the
            // operands destination, key, property; saves take key, property, value. If no widget
            // matches, nothing is written.
            case 25:
                Widget intItem;
                if ((intItem = host.findItemByKey(getStrReg(instruction[2]))) != null) {
                    setIntReg(instruction[1], intItem.getIntProperty(getStrReg(instruction[3])));
                }
                break;
            case 26:
                Widget intItem2;
                if ((intItem2 = host.findItemByKey(getStrReg(instruction[1]))) != null) {
                    intItem2.setIntProperty(getStrReg(instruction[2]), getIntReg(instruction[3]));
                }
                break;
            case 27:
                Widget strItem;
                if ((strItem = host.findItemByKey(getStrReg(instruction[2]))) != null) {
                    setStrReg(instruction[1], strItem.getStringProperty(getStrReg(instruction[3])));
                }
                break;
            case 28:
                Widget strItem2;
                if ((strItem2 = host.findItemByKey(getStrReg(instruction[1]))) != null) {
                    strItem2.setStringProperty(getStrReg(instruction[2]), getStrReg(instruction[3]));
                }
                break;
            // Opcodes 29 to 32 do the same, but find the widget by the position held in an int
            // register, using host.getItem.
            case 29:
                Widget intIdx;
                if ((intIdx = host.getItem(getIntReg(instruction[2]))) != null) {
                    setIntReg(instruction[1], intIdx.getIntProperty(getStrReg(instruction[3])));
                }
                break;
            case 30:
                Widget intIdx2;
                if ((intIdx2 = host.getItem(getIntReg(instruction[1]))) != null) {
                    intIdx2.setIntProperty(getStrReg(instruction[2]), getIntReg(instruction[3]));
                }
                break;
            case 31:
                Widget strIdx;
                if ((strIdx = host.getItem(getIntReg(instruction[2]))) != null) {
                    setStrReg(instruction[1], strIdx.getStringProperty(getStrReg(instruction[3])));
                }
                break;
            case 32:
                Widget strIdx2;
                if ((strIdx2 = host.getItem(getIntReg(instruction[1]))) != null) {
                    strIdx2.setStringProperty(getStrReg(instruction[2]), getStrReg(instruction[3]));
                }
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                // All six conditional jumps compare int registers 2 and 3. Example: JE 20 with
                // equal values sets pc to 19, and the increment after the switch makes it 20.
                int lhs = getIntReg(instruction[2]);
                int rhs = getIntReg(instruction[3]);
                boolean condition = false;
                switch (instruction[0]) {
                    case 33:
                        condition = (lhs == rhs);
                        break;
                    case 34:
                        condition = (lhs != rhs);
                        break;
                    case 35:
                        condition = (lhs < rhs);
                        break;
                    case 36:
                        condition = (lhs <= rhs);
                        break;
                    case 37:
                        condition = (lhs > rhs);
                        break;
                    case 38:
                        condition = (lhs >= rhs);
                        break;
                }
                if (condition) {
                    frame.pc = instruction[1] - 1;
                }
                break;
            case 39:
                frame.pc = instruction[1] - 1;
                break;
            // An interrupted sleep is ignored. A negative duration makes Thread.sleep throw
            // IllegalArgumentException, which the same catch swallows, so the instruction does
            // nothing.
            case 40:
                try {
                    Thread.sleep(getIntReg(instruction[1]));
                } catch (Exception sleepError) {
                }
                break;
            // Pushes the frame with pc at the CALL and jumps. Example: CALL 50 at instruction 10
            // sets pc to 49, which becomes 50. The matching RET restores pc 10, which becomes 11.
            case 41:
                pushFrame();
                frame.pc = instruction[1] - 1;
                break;
            case 42:
                // Register 0 of each kind is carried from the callee's frame into the caller's,
                // which is how a function returns its int, string and array results. If the stack
                // is empty, popFrame changes nothing and the values stay where they are.
                try {
                    int savedInt = frame.ints[0];
                    String savedStr = frame.strings[0];
                    JsonObject savedArr = frame.objects[0];
                    popFrame();
                    frame.ints[0] = savedInt;
                    frame.strings[0] = savedStr;
                    frame.objects[0] = savedArr;
                } catch (Exception returnError) {
                    jumpToEnd();
                }
                break;
            // Argument 1 is the register holding the API name. Arguments 2 and 3 are register
            // indexes, not register contents: they mark where consecutive int and string
            // parameters start. Results are generally written to register 0.
            case 43:
                String funcName = getStrReg(instruction[1]);
                dispatchApi(funcName, instruction[2], instruction[3]);
                break;
            case 44:
                setStrReg(instruction[1], String.valueOf(getIntReg(instruction[2])));
                break;
            case 45:
                setIntReg(instruction[1], TextUtil.parseIntOr(getStrReg(instruction[2]), 10, 0));
                break;
            case 46:
                setIntReg(instruction[1], getStrReg(instruction[2]).length());
                break;
            // compareTo returns the code-unit difference or the length difference, not just -1, 0
            // or 1. Example: "a" against "c" gives -2.
            case 47:
                setIntReg(instruction[1], getStrReg(instruction[2]).compareTo(getStrReg(instruction[3])));
                break;
            // A length of zero or less takes the rest of the string from start. Example: "hello"
            // with start 1 and length 3 gives "ell". Indexes out of range throw, which ends the
            // run.
            case 48:
                String str = getStrReg(instruction[2]);
                int start = getIntReg(instruction[3]);
                int length = getIntReg(instruction[4]);
                Object substring = null;
                if (length > 0) {
                    substring = str.substring(start, start + length);
                } else {
                    substring = str.substring(start);
                }
                setStrReg(instruction[1], (String) substring);
                break;
            case 49:
                setStrReg(instruction[1], new StringBuffer()
                        .append(getStrReg(instruction[2]))
                        .append(getStrReg(instruction[3])).toString());
                break;
            case 50:
                setStrReg(instruction[1], TextUtil.replaceAll(
                        getStrReg(instruction[2]), getStrReg(instruction[3]), getStrReg(instruction[4])));
                break;
            // Waits on the shared lock for up to the given number of milliseconds; 0 means wait
            // until notified. The wait ends early on stop, after an event handler runs, or when a
            // progress or command handler finishes.
            case 51:
                synchronized (lock) {
                    try {
                        lock.wait(getIntReg(instruction[1]));
                    } catch (Exception waitError) {
                    }
                }
                break;
            // The clone's loop executes the instruction at pc directly, so this target is used as
            // it is, unlike the target minus one used by jumps. The new thread shares globals,
            // lock and stop flag but has a fresh frame.
            case 52:
                int targetInstr = instruction[1];
                ScriptRunner newThread = new ScriptRunner(this);
                newThread.frame.pc = targetInstr;
                new Thread(newThread).start();
                break;
            // Behaves exactly like MOVINT: the immediate label index goes into an int register.
            case 53:
                setIntReg(instruction[1], instruction[2]);
                break;
            case 54:
                setStrReg(instruction[1], TextUtil.urlEncode(getStrReg(instruction[2])));
                break;
            // Array globals are stored and loaded by reference, so later ASETK or AAPPEND calls on
            // the register also change the global.
            case 55:
                setArrayReg(instruction[1], arrayVars[instruction[2]]);
                break;
            case 56:
                arrayVars[instruction[1]] = getArrayReg(instruction[2]);
                break;
            // Copies the reference, not the contents: both registers then point to one object.
            case 57:
                setArrayReg(instruction[1], getArrayReg(instruction[2]));
                break;
            case 58:
                JsonObject tempArray = getArrayReg(instruction[1]);
                setArrayReg(instruction[1], getArrayReg(instruction[2]));
                setArrayReg(instruction[2], tempArray);
                break;
            // Compares object identity and returns 0 when the objects are the same and -1
            // otherwise; AHASKEY uses 1 and 0 instead. Two different unset registers compare
            // unequal, because each read creates its own empty object.
            case 59:
                setIntReg(instruction[1], getArrayReg(instruction[2]) == getArrayReg(instruction[3]) ? 0 : -1);
                break;
            case 60:
                setIntReg(instruction[1], getArrayReg(instruction[2]).size());
                break;
            case 61:
                setStrReg(instruction[1], getArrayReg(instruction[2]).toString());
                break;
            case 62:
                setArrayReg(instruction[1], new JsonObject(getStrReg(instruction[2])));
                break;
            case 63:
                setIntReg(instruction[1], getArrayReg(instruction[2]).containsKey(getStrReg(instruction[3])) ? 1 : 0);
                break;
            // Operands 1 to 3 are destination string, int and array registers (-1 to skip one),
            // operand 4 is the array register and operand 5 the key register. A missing key is
            // logged and thrown, which ends the run.
            case 64:
                JsonObject obj = getArrayReg(instruction[4]);
                String key = getStrReg(instruction[5]);
                Object[] keyValue;
                if ((keyValue = obj.getByKey(key)) == null) {
                    String errorMsg;
                    MORANGE.logMessage(errorMsg = new StringBuffer()
                            .append("AGKNull: K=").append(key)
                            .append(" A=").append(obj.toString()).toString());
                    throw new Exception(errorMsg);
                }

                Object keyObject = keyValue[1];
                storeResult(instruction[1], instruction[2], instruction[3], keyObject);
                break;
            // Operands 3 to 5 select the source register. The first non-negative one wins, checked
            // in the order string, int, array. If all three are negative, nothing is stored.
            case 65:
                JsonObject setTarget = getArrayReg(instruction[1]);
                String setKey = getStrReg(instruction[2]);
                int strValueIndex = instruction[3];
                int intValueIndex = instruction[4];
                int arrValueIndex = instruction[5];

                if (strValueIndex >= 0) {
                    setTarget.put(setKey, getStrReg(strValueIndex));
                } else if (intValueIndex >= 0) {
                    setTarget.put(setKey, new Integer(getIntReg(intValueIndex)));
                } else if (arrValueIndex >= 0) {
                    setTarget.put(setKey, getArrayReg(arrValueIndex));
                }
                break;
            // Operand 4 optionally receives the entry's key from element 0 of the returned pair,
            // while operands 1 to 3 receive the value by its type. Operand 5 is the array register
            // and operand 6 the position register.
            case 66:
                JsonObject idxObj = getArrayReg(instruction[5]);
                int idxPos = getIntReg(instruction[6]);
                Object[] idxValue;
                if ((idxValue = idxObj.getAt(idxPos)) == null) {
                    String errorMsg;
                    MORANGE.logMessage(errorMsg = new StringBuffer()
                            .append("AGINull: I=").append(idxPos)
                            .append(" A=").append(idxObj.toString()).toString());
                    throw new Exception(errorMsg);
                }

                if (idxValue[0] != null && instruction[4] >= 0) {
                    setStrReg(instruction[4], (String) idxValue[0]);
                }

                storeResult(instruction[1], instruction[2], instruction[3], idxValue[1]);
                break;
            case 67:
                JsonObject setIdxTarget = getArrayReg(instruction[1]);
                int setIdx = getIntReg(instruction[2]);
                int strSetIndex = instruction[3];
                int intSetIndex = instruction[4];
                int arrSetIndex = instruction[5];

                if (strSetIndex >= 0) {
                    setIdxTarget.setAt(setIdx, getStrReg(strSetIndex));
                } else if (intSetIndex >= 0) {
                    setIdxTarget.setAt(setIdx, new Integer(getIntReg(intSetIndex)));
                } else if (arrSetIndex >= 0) {
                    setIdxTarget.setAt(setIdx, getArrayReg(arrSetIndex));
                }
                break;
            case 68:
                getArrayReg(instruction[1]).removeAt(getIntReg(instruction[2]));
                break;
            case 69:
                getArrayReg(instruction[1]).removeByKey(getStrReg(instruction[2]));
                break;
            case 70:
                JsonObject appendTarget = getArrayReg(instruction[1]);
                int strAppendIndex = instruction[2];
                int intAppendIndex = instruction[3];
                int arrAppendIndex = instruction[4];

                if (strAppendIndex >= 0) {
                    appendTarget.add(getStrReg(strAppendIndex));
                } else if (intAppendIndex >= 0) {
                    appendTarget.add(new Integer(getIntReg(intAppendIndex)));
                } else if (arrAppendIndex >= 0) {
                    appendTarget.add(getArrayReg(arrAppendIndex));
                }
                break;
            case 71:
                JsonObject insertTarget = getArrayReg(instruction[1]);
                int insertIdx = getIntReg(instruction[2]);
                int strInsertIndex = instruction[3];
                int intInsertIndex = instruction[4];
                int arrInsertIndex = instruction[5];

                // A negative position is ignored; positions at or above zero go to insertAt as
                // they are.
                if (insertIdx >= 0) {
                    if (strInsertIndex >= 0) {
                        insertTarget.insertAt(insertIdx, getStrReg(strInsertIndex));
                    } else if (intInsertIndex >= 0) {
                        insertTarget.insertAt(insertIdx, new Integer(getIntReg(intInsertIndex)));
                    } else if (arrInsertIndex >= 0) {
                        insertTarget.insertAt(insertIdx, getArrayReg(arrInsertIndex));
                    }
                }
                break;
            // Unlike AGETK, the lookup result is passed to valueTypeOf without a null check.
            case 72:
                JsonObject typeKeyObj = getArrayReg(instruction[2]);
                String typeKey = getStrReg(instruction[3]);
                setIntReg(instruction[1], JsonObject.valueTypeOf(typeKeyObj.getByKey(typeKey)));
                break;
            case 73:
                JsonObject typeIdxObj = getArrayReg(instruction[2]);
                int typeIdx = getIntReg(instruction[3]);
                setIntReg(instruction[1], JsonObject.valueTypeOf(typeIdxObj.getAt(typeIdx)));
                break;
            // Waits on the String object itself, so a NOTIFYSTR wakes it only if it holds the same
            // instance. Values from the same constant share that instance, but equal strings built
            // at run time by STRCAT do not.
            case 74:
                int timeout = getIntReg(instruction[1]);
                String strLock;
                if ((strLock = getStrReg(instruction[2])) != null) {
                    synchronized (strLock) {
                        try {
                            strLock.wait(timeout);
                        } catch (Exception waitError) {
                        }
                    }
                }
                break;
            case 75:
                String strToNotify;
                if ((strToNotify = getStrReg(instruction[1])) != null) {
                    synchronized (strToNotify) {
                        strToNotify.notifyAll();
                    }
                }
                break;
        }

        // This runs after every case, including jumps, CALL, RET and END, which is why their
        // targets are stored as target minus one.
        frame.pc++;
    }

    // A register not given (-1) takes no value
    private void storeResult(int destStr, int destInt, int destArr, Object value) {
        // The runtime type of the value chooses the destination. Example: Integer 7 with destInt 2
        // sets int register 2 and leaves string and array registers alone.
        if (value instanceof String) {
            if (destStr >= 0) {
                setStrReg(destStr, (String) value);
            }
        } else if (value instanceof Integer) {
            if (destInt >= 0) {
                setIntReg(destInt, ((Integer) value).intValue());
            }
        } else if (value instanceof JsonObject && destArr >= 0) {
            setArrayReg(destArr, (JsonObject) value);
        }
    }

    /**
     * Turns the event code into a substitute key code for fireKey when no positive key code
     * arrives: 1 becomes -1, 2 becomes -3, 5 becomes -4, 6 becomes -2, 8 becomes -5, and anything
     * else becomes 0.
     */
    private static int errorCodeFor(int event) {
        switch (event) {
            case 1:
                return -1;
            case 2:
                return -3;
            case 5:
                return -4;
            case 6:
                return -2;
            case 8:
                return -5;
            default:
                return 0;
        }
    }

    /**
     * Runs the key handler synchronously in keyRunner. Int register 0 gets the key code or its
     * substitute, int register 1 the event, and string register 0 the key name, written without
     * normalisation. Example: key code 0 with event 6 passes -2. Returns true only if the handler
     * leaves int register 0 at 1.
     */
    public final boolean fireKey(int keyCode, int event, String keyName) {
        int handler;
        if ((handler = keyHandler) >= 0) {
            keyRunner.jumpToEnd();
            keyRunner.frame.pc = keyHandler;
            keyRunner.frame.ints[0] = keyCode > 0 ? keyCode : errorCodeFor(event);
            keyRunner.frame.ints[1] = event;
            keyRunner.frame.strings[0] = keyName;
            keyRunner.run();
            // Wakes any WAIT blocked on the shared lock so waiting script threads can see the
            // handler's changes.
            synchronized (lock) {
                lock.notifyAll();
                return keyRunner.frame.ints[0] == 1;
            }
        } else {
            return false;
        }
    }

    /**
     * Static, so it receives the lock and host explicitly. The handler gets the item name in
     * string register 0 and the item's position in host.items in int register 0 (-1 if it is
     * absent). Returns true when the handler leaves int register 0 at 1.
     */
    private static boolean dispatchItemEvent(SessionHolder listenerRef, Object lock, ListScreen host, Widget item) {
        if (listenerRef == null || listenerRef.owner == null || item == null) {
            return false;
        } else {
            String name = TextUtil.nullToEmpty(item.name);
            Integer handler;
            // An entry registered under the empty name is the fallback for items that have no
            // entry of their own.
            if ((handler = (Integer) listenerRef.entries.get(name)) == null) {
                handler = (Integer) listenerRef.entries.get("");
            }

            if (handler == null) {
                return false;
            } else {
                int itemIndex;
                if ((itemIndex = handler.intValue()) >= 0) {
                    listenerRef.owner.jumpToEnd();
                    listenerRef.owner.frame.pc = itemIndex;
                    listenerRef.owner.frame.strings[0] = item.name;
                    listenerRef.owner.frame.ints[0] = host.items.indexOf(item);
                    listenerRef.owner.run();
                    synchronized (lock) {
                        lock.notifyAll();
                        return listenerRef.owner.frame.ints[0] == 1;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    public final boolean fireItemSelected(Widget item) {
        return dispatchItemEvent(selectListener, lock, host, item);
    }

    public final boolean fireItemFocused(Widget item) {
        return dispatchItemEvent(focusListener, lock, host, item);
    }

    public final boolean fireItemUnfocused(Widget item) {
        return dispatchItemEvent(unfocusListener, lock, host, item);
    }

    public final boolean fireItemStateChanged(Widget item) {
        return dispatchItemEvent(stateListener, lock, host, item);
    }

    /**
     * Unlike the key and item dispatchers, this neither notifies the lock nor returns a result. A
     * non-null runner is needed only when the handler index is non-negative, which the matching
     * view.on* call ensures.
     */
    private static void runAt(ScriptRunner runner, int handler) {
        if (handler >= 0) {
            runner.jumpToEnd();
            runner.frame.pc = handler;
            runner.run();
        }
    }

    public final void fireShowMenu() {
        runAt(menuRunner, menuHandler);
    }

    public final void fireImagesLoaded() {
        runAt(imagesRunner, imagesHandler);
    }

    public final void fireShown() {
        runAt(shownRunner, shownHandler);
    }

    // Runs the leave handler once, then unregisters it
    public final void fireLeave() {
        // runBounded ignores the stop flag and stops after five minutes at most. The registration
        // is then cleared here and in host slot 8, so the handler runs only once.
        int handler;
        if ((handler = leaveHandler) >= 0) {
            leaveRunner.jumpToEnd();
            leaveRunner.frame.pc = handler;
            leaveRunner.runBounded();
            leaveHandler = -1;
            leaveRunner = null;
            host.setHandler((byte) 8, null);
        }
    }

    /**
     * Also keeps g on this runner, so graphics calls made by this runner after a paint draw to the
     * last Graphics it received.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        graphics = g;
        int handler;
        if ((handler = paintHandler) >= 0) {
            paintRunner.graphics = g;
            paintRunner.jumpToEnd();
            paintRunner.frame.pc = handler;
            paintRunner.run();
        }
    }

    /**
     * A link index of -1 marks a synchronous view.sendRequest. The response goes straight into
     * this frame's string register 0, and notifyAll wakes the thread blocked in linkItem.wait.
     * Otherwise the link's target runner runs at the link index, with the response in string
     * register 0 and the link text in string register 1.
     */
    public final void replyRequest(LinkItem link, String response) {
        if (link.index == -1) {
            frame.strings[0] = response;
            synchronized (link) {
                link.notifyAll();
            }
        } else {
            link.target.jumpToEnd();
            link.target.frame.pc = link.index;
            link.target.frame.strings[0] = response;
            link.target.frame.strings[1] = link.text;
            link.target.run();
        }
    }

    /**
     * One-shot: after the handler runs, the runner and index are cleared, so a second cancel does
     * nothing until view.showProgressMsgBox registers a new handler.
     */
    private void fireProgressCancel() {
        int handler;
        if ((handler = progressHandler) >= 0) {
            progressRunner.jumpToEnd();
            progressRunner.frame.pc = progressHandler;
            progressRunner.run();
            progressRunner = null;
            progressHandler = -1;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Menu items of type 4 go to the progress handler. Any other command runs the message-box
     * handler, with the command's priority in int register 0, and then clears it, so each message
     * box is answered once.
     */
    public final void commandAction(Command command, Displayable ignored) {
        if (command instanceof MenuItem && ((MenuItem) command).type == 4) {
            fireProgressCancel();
        } else {
            int handler;
            if ((handler = commandHandler) >= 0) {
                commandRunner.jumpToEnd();
                commandRunner.frame.pc = commandHandler;
                commandRunner.frame.ints[0] = command.getPriority();
                commandRunner.run();
                commandRunner = null;
                commandHandler = -1;
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Name prefixes are matched without regard to case. An unknown prefix, or an unknown name
     * within a known prefix, is ignored silently. dbApi takes no int parameters, and timeApi takes
     * no parameters at all.
     */
    private void dispatchApi(String apiName, int intParamBase, int strParamBase) {
        if (TextUtil.startsWithIgnoreCase(apiName, "view.")) {
            viewApi(apiName, intParamBase, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "graphics.")) {
            graphicsApi(apiName, intParamBase, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "phone.")) {
            phoneApi(apiName, intParamBase, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "db.")) {
            dbApi(apiName, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "contact.")) {
            contactApi(apiName, intParamBase, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "file.")) {
            fileApi(apiName, intParamBase, strParamBase);
        } else if (TextUtil.startsWithIgnoreCase(apiName, "time.")) {
            timeApi(apiName);
        }
    }

    /**
     * Each branch hands a fresh clone and a callback instruction index to the task that does the
     * work. The host is cast to BrowserPage, so these calls need a BrowserPage host; otherwise the
     * cast throws and ends the run.
     */
    private void fileApi(String funcName, int intParamBase, int strParamBase) {
        String[] fileSpecs;
        int callbackHandler;
        ScriptRunner clone;
        Object param2;
        String param1;
        if (TextUtil.equalsIgnoreCase("file.selectOne", funcName)) {
            // The file specs are given as a single comma-separated string in the first string
            // parameter.
            fileSpecs = TextUtil.split(TextUtil.nullToEmpty(frame.strings[strParamBase]), ",");
            callbackHandler = frame.ints[intParamBase];
            clone = new ScriptRunner(this);
            DownloadTask.startWithArgs(((BrowserPage) host).tab, clone, callbackHandler, fileSpecs);
        } else if (TextUtil.equalsIgnoreCase("file.uploadOne", funcName)) {
            param1 = frame.strings[strParamBase];
            param2 = frame.strings[strParamBase + 1];
            callbackHandler = frame.ints[intParamBase];
            clone = new ScriptRunner(this);
            DownloadTask.startWithUrl(((BrowserPage) host).tab, param1, (String) param2, clone, callbackHandler);
        } else if (TextUtil.equalsIgnoreCase("file.downloadOne", funcName)) {
            param1 = frame.strings[strParamBase];
            param2 = frame.strings[strParamBase + 1];
            callbackHandler = frame.ints[intParamBase];
            clone = new ScriptRunner(this);
            DownloadTask.startWithDetails(((BrowserPage) host).tab, param1, (String) param2, clone, callbackHandler, false);
        } else if (TextUtil.equalsIgnoreCase("file.downloadOneEx", funcName)) {
            param1 = frame.strings[strParamBase];
            param2 = frame.strings[strParamBase + 1];
            callbackHandler = frame.ints[intParamBase];
            clone = new ScriptRunner(this);
            DownloadTask.startWithDetails(((BrowserPage) host).tab, param1, (String) param2, clone, callbackHandler, true);
        } else if (TextUtil.equalsIgnoreCase("file.run", funcName)) {
            param1 = frame.strings[strParamBase];
            Object resultJson = null;
            callbackHandler = frame.ints[intParamBase];
            int status = 0;

            // platformRequest failing with an exception sets status 1; success leaves it at 0. The
            // result object holds the path and status and is passed as a JSON string in string
            // register 0 of a callback that runs synchronously.
            try {
                MORANGE.instance.platformRequest(param1);
            } catch (Exception launchError) {
                status = 1;
            }

            JsonObject result;
            (result = new JsonObject()).put("path", param1);
            result.put("status", new Integer(status));
            clone = new ScriptRunner(this);
            clone.jumpToEnd();
            clone.frame.pc = callbackHandler;
            clone.frame.strings[0] = result.toString();
            clone.run();
        }
    }

    private void dbApi(String funcName, int strParamBase) {
        String key;
        String value;
        // Keys go through TextUtil.orDefault with the runner's name as the alternative. The load
        // variants write their result straight into string register 0 without normalisation. The
        // mem variants use VariableStore's history calls instead of its value calls.
        if (TextUtil.equalsIgnoreCase("db.save", funcName)) {
            key = frame.strings[strParamBase];
            value = frame.strings[strParamBase + 1];
            VariableStore.putValue(TextUtil.orDefault(key, name), value);
        } else if (TextUtil.equalsIgnoreCase("db.load", funcName)) {
            value = VariableStore.getValue(TextUtil.orDefault(key = frame.strings[strParamBase], name));
            frame.strings[0] = value;
        } else if (TextUtil.equalsIgnoreCase("db.clear", funcName)) {
            VariableStore.removeValue(TextUtil.orDefault(key = frame.strings[strParamBase], name));
        } else if (TextUtil.equalsIgnoreCase("db.memSave", funcName)) {
            key = frame.strings[strParamBase];
            value = frame.strings[strParamBase + 1];
            VariableStore.putHistory(TextUtil.orDefault(key, name), value);
        } else if (TextUtil.equalsIgnoreCase("db.memLoad", funcName)) {
            value = VariableStore.getHistory(TextUtil.orDefault(key = frame.strings[strParamBase], name));
            frame.strings[0] = value;
        } else if (TextUtil.equalsIgnoreCase("db.memClear", funcName)) {
            VariableStore.removeHistory(TextUtil.orDefault(key = frame.strings[strParamBase], name));
        }
    }

    private void phoneApi(String funcName, int intParamBase, int strParamBase) {
        String phone;
        String text;
        boolean blind;
        String proxy;
        int callbackPc;
        String imageUrl;
        String audioUrl;
        String type;
        // The duration comes from the first int parameter, and the vibration setting comes from
        // MORANGE.vibrationEnabled.
        if (TextUtil.equalsIgnoreCase("phone.vibrate", funcName)) {
            int duration = frame.ints[intParamBase];
            MORANGE.instance.alert(duration, false, MORANGE.vibrationEnabled, false, null);
        } else if (TextUtil.equalsIgnoreCase("phone.sendSMS", funcName)) {
            // String parameters are phone, text and proxy. Int parameters are the blind flag (sent
            // as true only when it is 1) and the callback index.
            phone = frame.strings[strParamBase];
            text = frame.strings[strParamBase + 1];
            blind = frame.ints[intParamBase] == 1;
            proxy = frame.strings[strParamBase + 2];
            callbackPc = frame.ints[intParamBase + 1];
            SmsAction sender;
            (sender = new SmsAction()).send(new ScriptRunner(this), phone, text, blind, proxy, callbackPc);
        } else if (TextUtil.equalsIgnoreCase("phone.uploadImage", funcName)) {
            imageUrl = frame.strings[strParamBase];
            callbackPc = frame.ints[intParamBase];
            MediaUploader.uploadImage(((BrowserPage) host).tab, new ScriptRunner(this), callbackPc, imageUrl);
        } else if (TextUtil.equalsIgnoreCase("phone.uploadAudio", funcName)) {
            audioUrl = frame.strings[strParamBase];
            callbackPc = frame.ints[intParamBase];
            MediaUploader.uploadAudio(((BrowserPage) host).tab, new ScriptRunner(this), callbackPc, audioUrl);
        } else if (TextUtil.equalsIgnoreCase("phone.getInfo", funcName)) {
            // The first int parameter is the callback index and the first string parameter selects
            // the info type. An unknown type yields an empty object. Exceptions while reading
            // properties are swallowed, so the callback still receives what was collected.
            callbackPc = frame.ints[intParamBase];
            type = frame.strings[strParamBase];
            JsonObject infoJson = new JsonObject();
            if (TextUtil.equalsIgnoreCase(type, "cell")) {
                infoJson.put("type", "cell");

                try {
                    infoJson.put("cellid", TextUtil.firstNonEmpty(new String[]{
                        System.getProperty("CellID"),
                        System.getProperty("Cell-ID"),
                        System.getProperty("com.sonyericsson.net.cellid"),
                        System.getProperty("com.nokia.mid.cellid")}));
                    infoJson.put("lac", System.getProperty("com.sonyericsson.net.lac"));
                    infoJson.put("cmnc", System.getProperty("com.sonyericsson.net.cmcc"));
                    infoJson.put("cmcc", System.getProperty("com.sonyericsson.net.cmnc"));
                    infoJson.put("imsi", System.getProperty("com.nokia.mid.imsi"));
                    infoJson.put("signal", "");
                } catch (Exception err) {
                }
            } else if (TextUtil.equalsIgnoreCase(type, "gps")) {
                // All gps fields are filled with empty strings in this code.
                try {
                    infoJson.put("type", "gps");
                    infoJson.put("latitude", "");
                    infoJson.put("longitude", "");
                    infoJson.put("altitude", "");
                    infoJson.put("direction", "");
                    infoJson.put("speed", "");
                } catch (Exception err) {
                }
            } else if (TextUtil.equalsIgnoreCase(type, "phone")) {
                try {
                    infoJson.put("type", "phone");
                    infoJson.put("screenWidth", String.valueOf(BaseScreen.screenWidth));
                    infoJson.put("screenHeight", String.valueOf(BaseScreen.screenHeight));
                    infoJson.put("alphaLevels", String.valueOf(MORANGE.instance.display.numAlphaLevels()));
                    infoJson.put("totalHeap", String.valueOf(StreamUtil.runtime.totalMemory()));
                    infoJson.put("freeHeap", String.valueOf(StreamUtil.runtime.freeMemory()));
                    infoJson.put("batteryLevel", TextUtil.firstNonEmpty(new String[]{
                        System.getProperty("batterylevel"),
                        System.getProperty("com.nokia.mid.batterylevel")}));
                    infoJson.put("imei", System.getProperty("IMEI"));
                } catch (Exception err) {
                }
            }

            // The callback runs synchronously in a fresh clone, with the JSON text in string
            // register 0.
            ScriptRunner clone;
            (clone = new ScriptRunner(this)).jumpToEnd();
            clone.frame.pc = callbackPc;
            clone.frame.strings[0] = infoJson.toString();
            clone.run();
        }
    }

    private void graphicsApi(String funcName, int intParamBase, int strParamBase) {
        Graphics graphics;
        // Only works after paint has supplied a Graphics; before that, every graphics call returns
        // without drawing.
        if ((graphics = this.graphics) == null) {
            return;
        }

        // Script coordinates start below the header line
        int headerHeight = BaseScreen.getRowHeight() + 1;
        // The origin moves down by one row plus one pixel and is restored at the end, so every
        // shape is drawn relative to that line. Example: a row height of 16 puts script y 0 at
        // screen y 17.
        graphics.translate(0, headerHeight);

        if (TextUtil.equalsIgnoreCase("graphics.setColor", funcName)) {
            graphics.setColor(frame.ints[intParamBase]);
        } else if (TextUtil.equalsIgnoreCase("graphics.drawRect", funcName)) {
            graphics.drawRect(frame.ints[intParamBase], frame.ints[intParamBase + 1],
                    frame.ints[intParamBase + 2], frame.ints[intParamBase + 3]);
        } else if (TextUtil.equalsIgnoreCase("graphics.fillRect", funcName)) {
            graphics.fillRect(frame.ints[intParamBase], frame.ints[intParamBase + 1],
                    frame.ints[intParamBase + 2], frame.ints[intParamBase + 3]);
        } else if (TextUtil.equalsIgnoreCase("graphics.drawLine", funcName)) {
            graphics.drawLine(frame.ints[intParamBase], frame.ints[intParamBase + 1],
                    frame.ints[intParamBase + 2], frame.ints[intParamBase + 3]);
        } else if (TextUtil.equalsIgnoreCase("graphics.drawImage", funcName)) {
            Widget imageWidget;
            if ((imageWidget = host.findItemByKey(frame.strings[strParamBase])) instanceof SnapshotItem) {
                Image img;
                if ((img = ((SnapshotItem) imageWidget).image) != null) {
                    // Anchor 0 means top-left in MIDP. Nothing is drawn unless the key names a
                    // SnapshotItem that already has an image.
                    graphics.drawImage(img, frame.ints[intParamBase], frame.ints[intParamBase + 1], 0);
                }
            }
        }

        graphics.translate(0, -headerHeight);
    }

    /**
     * A non-negative event index registers the item name and creates the listener's single owner
     * runner on first use; every name on this listener shares that runner. A negative index
     * removes the name, and only when no names remain are the owner and host slot cleared.
     */
    private void setItemListener(int intConfig, int strConfig, SessionHolder listener, byte eventType) {
        int eventId = frame.ints[intConfig];
        String itemName = TextUtil.nullToEmpty(frame.strings[strConfig]);

        if (eventId >= 0) {
            listener.entries.put(itemName, new Integer(eventId));
            if (listener.owner == null) {
                listener.owner = new ScriptRunner(this);
            }
            host.setHandlerSlot(eventType, this, itemName);
        } else {
            listener.entries.remove(itemName);
            if (!listener.entries.isEmpty()) {
                return;
            }

            listener.owner = null;
            host.setHandlerSlot(eventType, null, itemName);
        }
    }

    private void viewApi(String funcName, int intParamBase, int strParamBase) {
        if (TextUtil.equalsIgnoreCase("view.prepare", funcName)) {
            host.onReset();
            return;
        } else if (TextUtil.equalsIgnoreCase("view.enablePrepare", funcName)) {
            // The first int parameter, compared with 1, becomes the flag passed to suspendRepaint.
            host.suspendRepaint(frame.ints[intParamBase] == 1);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.enableAutoRepaint", funcName)) {
            host.suspendRepaint(true);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.disableAutoRepaint", funcName)) {
            host.suspendRepaint(false);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.showMsgBox", funcName)) {
            // Int parameters are the handler index and the button count. String parameters are the
            // title followed by one label per button. Each MenuItem carries its button index, and
            // the answer arrives through commandAction. String register 0 is cleared for the
            // script.
            commandHandler = frame.ints[intParamBase];
            commandRunner = new ScriptRunner(this);
            String title = TextUtil.nullToEmpty(frame.strings[strParamBase]);
            int buttonCount = frame.ints[intParamBase + 1];
            Vector commands = new Vector();

            for (int i = 0; i < buttonCount; ++i) {
                commands.addElement(new MenuItem(0,
                        TextUtil.nullToEmpty(frame.strings[strParamBase + 1 + i]), 1, i, this));
            }

            host.clearTitle();
            host.showWithCommands(title, this, commands, 0);
            frame.strings[0] = "";
            return;
        } else if (TextUtil.equalsIgnoreCase("view.showMsgBoxEx", funcName)) {
            commandHandler = frame.ints[intParamBase];
            commandRunner = new ScriptRunner(this);
            String title = TextUtil.nullToEmpty(frame.strings[strParamBase]);
            // Same as view.showMsgBox, except the button labels come from a JSON array given in
            // the second string parameter.
            JsonObject buttonArray = new JsonObject(frame.strings[strParamBase + 1]);
            Vector commands = new Vector();

            for (int i = 0; i < buttonArray.size(); ++i) {
                commands.addElement(new MenuItem(0,
                        TextUtil.nullToEmpty(JsonObject.getStringValue(buttonArray.getAt(i))),
                        1, i, this));
            }

            host.clearTitle();
            host.showWithCommands(title, this, commands, 0);
            frame.strings[0] = "";
            return;
        } else if (TextUtil.equalsIgnoreCase("view.showProgressMsgBox", funcName)) {
            progressHandler = frame.ints[intParamBase];
            progressRunner = new ScriptRunner(this);
            String title = TextUtil.nullToEmpty(frame.strings[strParamBase]);
            // A non-zero second int parameter selects showWithoutData, and zero selects
            // showWithTitle. The host's status display is then linked back to this runner.
            boolean hasProgress = frame.ints[intParamBase + 1] != 0;
            if (hasProgress) {
                host.showWithoutData(title);
            } else {
                host.showWithTitle(title);
            }

            StatusDisplay box;
            if ((box = host.component) != null) {
                box.owner = this;
            }

            frame.strings[0] = "";
            return;
        } else if (TextUtil.equalsIgnoreCase("view.updateProgressMsgBox", funcName)) {
            // Updates the progress value only if the host currently has a status display.
            int progressValue = frame.ints[intParamBase];
            StatusDisplay box;
            if ((box = host.component) != null) {
                box.progress = progressValue;
            }

            return;
        } else if (TextUtil.equalsIgnoreCase("view.hideMsgBox", funcName)) {
            host.clearTitle();
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onKey", funcName)) {
            // The handler registrations for onKey, onPaint, onShowMenu, onLeave, onImagesLoaded
            // and onShown all work the same way: a non-negative index installs a fresh clone and
            // tells the host this runner handles that slot, while a negative index removes both.
            keyHandler = frame.ints[intParamBase];
            if (keyHandler >= 0) {
                keyRunner = new ScriptRunner(this);
                host.setHandler((byte) 1, this);
                return;
            } else {
                keyRunner = null;
                host.setHandler((byte) 1, null);
                return;
            }
        } else if (TextUtil.equalsIgnoreCase("view.onItem", funcName)) {
            if (selectListener == null) {
                selectListener = new SessionHolder();
            }
            setItemListener(intParamBase, strParamBase, selectListener, (byte) 2);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onItemStateChanged", funcName)) {
            if (stateListener == null) {
                stateListener = new SessionHolder();
            }
            setItemListener(intParamBase, strParamBase, stateListener, (byte) 5);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onItemFocused", funcName)) {
            if (focusListener == null) {
                focusListener = new SessionHolder();
            }
            setItemListener(intParamBase, strParamBase, focusListener, (byte) 3);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onItemUnfocused", funcName)) {
            if (unfocusListener == null) {
                unfocusListener = new SessionHolder();
            }
            setItemListener(intParamBase, strParamBase, unfocusListener, (byte) 4);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onPaint", funcName)) {
            paintHandler = frame.ints[intParamBase];
            if (paintHandler >= 0) {
                paintRunner = new ScriptRunner(this);
                host.setHandler((byte) 6, this);
                return;
            } else {
                paintRunner = null;
                host.setHandler((byte) 6, null);
                return;
            }
        } else if (TextUtil.equalsIgnoreCase("view.repaint", funcName)) {
            // A negative int base means no flag was passed. When the flag is 1, serviceRepaints is
            // also called after the repaint request.
            host.markDirty();
            ListScreen.repaintDisplay();
            if (intParamBase >= 0 && frame.ints[intParamBase] == 1) {
                ListScreen.display.serviceRepaints();
                return;
            } else {
                return;
            }
        } else if (TextUtil.equalsIgnoreCase("view.reload", funcName)) {
            if (host instanceof BrowserPage) {
                ((BrowserPage) host).reload(intParamBase >= 0 && frame.ints[intParamBase] == 1);
                return;
            } else {
                return;
            }
        } else if (TextUtil.equalsIgnoreCase("view.openUrl", funcName)) {
            if (host instanceof BrowserPage) {
                String url = frame.strings[strParamBase];
                // The first int parameter, cut to a byte, becomes the attribute flag on the URL
                // passed to the tab.
                byte navType = (byte) frame.ints[intParamBase];
                WidgetAttributes attrs;
                (attrs = new WidgetAttributes()).url = url;
                attrs.attrFlag = navType;
                ((BrowserPage) host).tab.processCommands((BrowserPage) host, attrs, true);
                return;
            } else {
                return;
            }
        } else if (TextUtil.equalsIgnoreCase("view.setVisible", funcName)) {
            Widget widget;
            if ((widget = host.findItemByKey(frame.strings[strParamBase])) != null) {
                widget.setVisible(frame.ints[intParamBase] == 1);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.reloadFrame", funcName)) {
            Widget frameWidget;
            if ((frameWidget = host.findItemByKey(frame.strings[strParamBase])) != null && frameWidget instanceof GroupEntry) {
                ((GroupEntry) frameWidget).load(intParamBase >= 0 && frame.ints[intParamBase] == 1);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onFrameLoaded", funcName)) {
            Widget frameWidget;
            if ((frameWidget = host.findItemByKey(frame.strings[strParamBase])) != null && frameWidget instanceof GroupEntry) {
                int callbackPc = frame.ints[intParamBase];
                ((GroupEntry) frameWidget).setCallback(callbackPc < 0 ? null : new ScriptRunner(this), callbackPc);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.setFocus", funcName)) {
            Widget widget = host.findItemByKey(frame.strings[strParamBase]);
            host.selectIndex(widget == null ? -1 : host.items.indexOf(widget));
            return;
        } else if (TextUtil.equalsIgnoreCase("view.getFocusedItemId", funcName)) {
            Widget focused = host.getSelectedItem();
            frame.strings[0] = focused == null ? null : focused.name;
            return;
        } else if (TextUtil.equalsIgnoreCase("view.swapItems", funcName)) {
            // Swaps under the items vector's lock. The first item's position is read before it is
            // overwritten. Example: first at 2 and second at 5 end up at 5 and 2. If both keys
            // name the same widget, nothing changes.
            Widget first = host.findItemByKey(frame.strings[strParamBase]);
            Widget second = host.findItemByKey(frame.strings[strParamBase + 1]);
            if (first == null || second == null) {
                return;
            }
            Vector items;
            items = host.items;
            synchronized (items) {
                int firstIdx = items.indexOf(first);
                items.setElementAt(first, items.indexOf(second));
                items.setElementAt(second, firstIdx);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.addMenuItem", funcName)) {
            Widget widget;
            if (!((widget = host.findItemByKey(frame.strings[strParamBase])) instanceof ButtonWidget)) {
                return;
            }
            host.addCommand((ButtonWidget) widget, frame.ints[intParamBase]);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.delMenuItem", funcName)) {
            host.removeCommand(frame.strings[strParamBase]);
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onShowMenu", funcName)) {
            menuHandler = frame.ints[intParamBase];
            if (menuHandler >= 0) {
                menuRunner = new ScriptRunner(this);
                host.setHandler((byte) 7, this);
            } else {
                menuRunner = null;
                host.setHandler((byte) 7, null);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.sendRequest", funcName)) {
            // Callback -1, or a missing int base, makes a synchronous request answered on this
            // runner. A non-negative callback uses a fresh clone. Any other negative value leaves
            // the runner null. String parameters are the first text, the URL (resolved against the
            // host) and the third text.
            int callbackPc = intParamBase >= 0 ? frame.ints[intParamBase] : -1;
            ScriptRunner runner = null;
            if (callbackPc >= 0) {
                runner = new ScriptRunner(this);
            } else if (callbackPc == -1) {
                runner = this;
            }

            LinkItem linkItem = new LinkItem(frame.strings[strParamBase],
                    host.resolveUrl(frame.strings[strParamBase + 1]),
                    frame.strings[strParamBase + 2], runner, callbackPc);
            // Without a callback the request is synchronous: wait until the reply arrives
            if (callbackPc == -1) {
                // The lock on linkItem is taken before sending. replyRequest must take the same
                // lock to notify, so a reply that arrives at once cannot notify before this thread
                // is waiting. The wait has no timeout.
                synchronized (linkItem) {
                    ((BrowserPage) host).tab.sendAction(linkItem);
                    try {
                        linkItem.wait();
                    } catch (Exception waitError) {
                    }
                }
            } else {
                ((BrowserPage) host).tab.sendAction(linkItem);
            }

            return;
        } else if (TextUtil.equalsIgnoreCase("view.onLeave", funcName)) {
            leaveHandler = frame.ints[intParamBase];
            if (leaveHandler >= 0) {
                leaveRunner = new ScriptRunner(this);
                host.setHandler((byte) 8, this);
            } else {
                leaveRunner = null;
                host.setHandler((byte) 8, null);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.copyItem", funcName)) {
            String newName;
            // A new name is required; the duplicate is appended at the end of the list.
            if (TextUtil.isEmpty(newName = frame.strings[strParamBase + 1])) {
                return;
            }

            Widget copied;
            Widget sourceItem = host.findItemByKey(frame.strings[strParamBase]);
            if (sourceItem == null) {
                return;
            }
            if ((copied = sourceItem.duplicate(newName)) != null) {
                host.appendItem(copied);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.moveItem", funcName)) {
            // An int parameter of 0 means before the target; any other value means after it. The
            // item is removed first, so the target's position is read afterwards. Example: moving
            // A after C in A, B, C leaves B, C, C is at 1, and A is inserted at 2.
            Widget moving = host.findItemByKey(frame.strings[strParamBase]);
            Widget target = host.findItemByKey(frame.strings[strParamBase + 1]);
            boolean before = frame.ints[intParamBase] == 0;
            if (moving == null || target == null) {
                return;
            }
            host.removeItem(moving);
            host.insertItem(moving, host.items.indexOf(target) + (before ? 0 : 1));
            return;
        } else if (TextUtil.equalsIgnoreCase("view.delItem", funcName)) {
            Widget widget;
            if ((widget = host.findItemByKey(frame.strings[strParamBase])) != null) {
                host.removeItem(widget);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.touchItemState", funcName)) {
            Widget widget;
            if ((widget = host.findItemByKey(frame.strings[strParamBase])) != null) {
                host.fireItemChange(widget);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.loadImages", funcName)) {
            PageController tab;
            if (host instanceof BrowserPage && (tab = ((BrowserPage) host).tab) != null) {
                tab.requestRefresh((BrowserPage) host);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onImagesLoaded", funcName)) {
            imagesHandler = frame.ints[intParamBase];
            if (imagesHandler >= 0) {
                imagesRunner = new ScriptRunner(this);
                host.setHandler((byte) 9, this);
            } else {
                imagesRunner = null;
                host.setHandler((byte) 9, null);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.onShown", funcName)) {
            shownHandler = frame.ints[intParamBase];
            if (shownHandler >= 0) {
                shownRunner = new ScriptRunner(this);
                host.setHandler((byte) 10, this);
            } else {
                shownRunner = null;
                host.setHandler((byte) 10, null);
            }
            return;
        } else if (TextUtil.equalsIgnoreCase("view.startAnimation", funcName)) {
            // Int parameters are callback, start value, end value, duration and interpolation.
            // With a negative callback no animation starts.
            int callbackPc = frame.ints[intParamBase];
            int startValue = frame.ints[intParamBase + 1];
            int endValue = frame.ints[intParamBase + 2];
            int duration = frame.ints[intParamBase + 3];
            byte interpolation = (byte) frame.ints[intParamBase + 4];
            if (callbackPc >= 0) {
                Animation animation;
                (animation = new Animation(new ChoiceAction(new ScriptRunner(this), callbackPc), interpolation, duration)).start(startValue, endValue);
            }
            return;
        } else {
            Widget widget;
            if (TextUtil.equalsIgnoreCase("view.openItem", funcName)) {
                if ((widget = host.findItemByKey(frame.strings[strParamBase])) != null) {
                    widget.registerUrl();
                }

                return;
            } else if (TextUtil.equalsIgnoreCase("view.itemExists", funcName)) {
                widget = host.findItemByKey(frame.strings[strParamBase]);
                // Sets int register 0 to 1 if a widget with that key exists and to 0 otherwise.
                frame.ints[0] = widget == null ? 0 : 1;
                return;
            } else if (TextUtil.equalsIgnoreCase("view.setPageStr", funcName)) {
                String property = frame.strings[strParamBase];
                String value = frame.strings[strParamBase + 1];
                host.applyStyle(property, value);
                return;
            } else if (TextUtil.equalsIgnoreCase("view.getPageStr", funcName)) {
                String property = frame.strings[strParamBase];
                frame.strings[0] = host.getStyle(property);
                return;
            } else if (TextUtil.equalsIgnoreCase("view.setPageInt", funcName)) {
                String property = frame.strings[strParamBase];
                int value = frame.ints[intParamBase];
                host.setFlag(property, value);
                return;
            } else if (!TextUtil.equalsIgnoreCase("view.getPageInt", funcName)) {
                return;
            } else {
                String property = frame.strings[strParamBase];
                frame.ints[0] = host.getFlag(property);
                return;
            }
        }
    }

    private void contactApi(String funcName, int intParamBase, int strParamBase) {
        ScreenListener contacts;
        JsonObject obj;
        // selectOne passes two int parameters, and selectMany one, together with a fresh callback
        // clone.
        if (TextUtil.equalsIgnoreCase("contact.selectOne", funcName)) {
            ContactSender.registerContactFilter(frame.ints[intParamBase], frame.ints[intParamBase + 1], new ScriptRunner(this));
            return;
        } else if (TextUtil.equalsIgnoreCase("contact.selectMany", funcName)) {
            ContactSender.registerContactListener(frame.ints[intParamBase], new ScriptRunner(this));
            return;
        } else if (TextUtil.equalsIgnoreCase("contact.addOne", funcName)) {
            // The first string parameter is a JSON object whose name, email, mobile, home and
            // office values are passed to the component registered as "ContactInterface".
            obj = new JsonObject(TextUtil.nullToEmpty(frame.strings[strParamBase]));
            (contacts = (ScreenListener) ComponentRegistry.lookup("ContactInterface"))
                    .handleMessage(JsonObject.getStringValue(obj.getByKey("name")), JsonObject.getStringValue(obj.getByKey("email")),
                            JsonObject.getStringValue(obj.getByKey("mobile")), JsonObject.getStringValue(obj.getByKey("home")),
                            JsonObject.getStringValue(obj.getByKey("office")), false);
            return;
        } else {
            return;
        }
    }

    private void timeApi(String funcName) {
        if (TextUtil.equalsIgnoreCase("time.curTimeSec", funcName)) {
            // Seconds since the epoch, cut to an int.
            frame.ints[0] = (int) (System.currentTimeMillis() / 1000L);
        }
    }

    /**
     * For MOVSTR, the second argument is printed as the constant's text instead of its index.
     * Example: with constant 0 being "hi", MOVSTR 1 0 prints as "[MOVSTR 1 hi]".
     */
    private static String formatInstruction(int[] instruction, int count, String[] constStrings) {
        if (instruction == null) {
            return "";
        }

        StringBuffer sb;
        sb = new StringBuffer();
        sb.append("[").append(opcodeNames[instruction[0]]);

        for (int i = 1; i <= count; i++) {
            sb.append(" ");
            if (instruction[0] == 16 && i == 2) {
                sb.append(constStrings[instruction[i]]);
            } else {
                sb.append(instruction[i]);
            }
        }

        sb.append("]");

        return sb.toString();
    }
}
