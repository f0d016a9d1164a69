package serviceimpl.tools.versiondirectory;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The few undocumented ntdll.dll calls used to list the handles of the system and query what
 * they point at. Loaded on first use, so only on Windows. Each call returns an NTSTATUS, 0 on
 * success.
 */
public interface NtDllX extends StdCallLibrary
{

    NtDllX INSTANCE = Native.load("ntdll", NtDllX.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * @param systemInformationClass 16 = SystemHandleInformation
     * @param returnLength may be null
     */
    int NtQuerySystemInformation(int systemInformationClass, Pointer systemInformation, int systemInformationLength,
            IntByReference returnLength);

    int NtDuplicateObject(WinNT.HANDLE sourceProcessHandle, WinNT.HANDLE sourceHandle, WinNT.HANDLE targetProcessHandle,
            WinNT.HANDLEByReference targetHandle, int desiredAccess, int handleAttributes, int options);

    /**
     * @param objectInformationClass 1 = ObjectNameInformation, 2 = ObjectTypeInformation
     * @param returnLength may be null
     */
    int NtQueryObject(WinNT.HANDLE handle, int objectInformationClass, Pointer objectInformation, int objectInformationLength,
            IntByReference returnLength);

    /**
     * UNICODE_STRING: lengths in bytes and the wide characters.
     */
    @Structure.FieldOrder({ "Length", "MaximumLength", "Buffer" })
    class UNICODE_STRING extends Structure
    {
        public short Length;
        public short MaximumLength;
        public Pointer Buffer;
    }

    /**
     * SYSTEM_HANDLE (legacy SystemHandleInformation entry). The handle value is 16 bits wide;
     * Handle holds it unsigned after each read.
     */
    @Structure.FieldOrder({ "ProcessId", "ObjectTypeNumber", "Flags", "HandleValue", "Object", "GrantedAccess" })
    class SYSTEM_HANDLE extends Structure
    {
        public int ProcessId;
        public byte ObjectTypeNumber;
        public byte Flags;
        public short HandleValue;
        public Pointer Object;
        public int GrantedAccess;

        /** The handle value, unsigned; not part of the native layout. */
        long Handle;

        public SYSTEM_HANDLE()
        {
        }

        public SYSTEM_HANDLE(Pointer pointer)
        {
            super(pointer);
        }

        @Override
        public void read()
        {
            super.read();
            Handle = HandleValue & 0xFFFFL;
        }
    }

    /**
     * SYSTEM_HANDLE_INFORMATION: the count, then that many entries. Built on native memory, the
     * entry array is sized from the count found there.
     */
    @Structure.FieldOrder({ "HandleCount", "Handles" })
    class SYSTEM_HANDLE_INFORMATION extends Structure
    {
        public int HandleCount;
        public SYSTEM_HANDLE[] Handles = new SYSTEM_HANDLE[1];

        public SYSTEM_HANDLE_INFORMATION()
        {
        }

        public SYSTEM_HANDLE_INFORMATION(Pointer pointer)
        {
            super(pointer);
            int count = pointer.getInt(0);
            Handles = new SYSTEM_HANDLE[Math.max(1, count)];
            HandleCount = count;
        }
    }

    /**
     * OBJECT_TYPE_INFORMATION, only its leading type name; the rest of the native record is not
     * read.
     */
    @Structure.FieldOrder({ "Name" })
    class OBJECT_TYPE_INFORMATION extends Structure
    {
        public UNICODE_STRING Name;

        public OBJECT_TYPE_INFORMATION()
        {
        }

        public OBJECT_TYPE_INFORMATION(Pointer pointer)
        {
            super(pointer);
        }
    }

    /**
     * OBJECT_NAME_INFORMATION: the object's name.
     */
    @Structure.FieldOrder({ "Name" })
    class OBJECT_NAME_INFORMATION extends Structure
    {
        public UNICODE_STRING Name;

        public OBJECT_NAME_INFORMATION()
        {
        }

        public OBJECT_NAME_INFORMATION(Pointer pointer)
        {
            super(pointer);
        }
    }
}
