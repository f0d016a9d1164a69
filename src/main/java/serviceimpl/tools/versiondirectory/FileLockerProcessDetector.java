/*
 * Returns the ids of processes that hold an open file or directory handle whose path contains any
 * of the given strings, or whose own image path does. getSystemHandleInformation takes a snapshot
 * of every handle in the system. detectFileLockProcessId opens each handle's owning process,
 * duplicates the handle into this process, queries the object's type and name, and matches the
 * name against the folders. A process running from the explorer.exe path is not reported.
 */
package serviceimpl.tools.versiondirectory;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLockerProcessDetector {

	private static final Logger logger = LoggerFactory.getLogger(FileLockerProcessDetector.class);

	/**
	 * A Memory block that can be used in try-with-resources; close just releases the native block.
	 */
	static class DisposableMemory extends Memory implements AutoCloseable {
		DisposableMemory(long size) {
			super(size);
		}

		@Override
		public synchronized void dispose() {
			super.dispose();
		}

		@Override
		public void close() {
			dispose();
		}
	}

	private static NtDllX.SYSTEM_HANDLE_INFORMATION getSystemHandleInformation() {
		// The buffer grows by 512 bytes per attempt until the call returns 0, so a 100 KB handle
		// table needs about 200 attempts; each block is freed in finally, after read() has copied
		// its contents into the structure's fields.
		int initialSize = 512;
		int size = initialSize;
		while (true) {
			DisposableMemory SHI_MEM = new DisposableMemory(size);
			try {
				// 16 = SystemHandleInformation
				int result = NtDllX.INSTANCE.NtQuerySystemInformation(16, SHI_MEM, (int) SHI_MEM.size(), null);
				if (result == 0) {
					System.err.println("Needed: " + size);
					NtDllX.SYSTEM_HANDLE_INFORMATION info = Structure.newInstance(NtDllX.SYSTEM_HANDLE_INFORMATION.class, SHI_MEM);
					info.read();
					return info;
				}
			} finally {
				SHI_MEM.dispose();
			}
			size += initialSize;
		}
	}

	public static Set<Integer> detectFileLockProcessId(Set<String> folders) {

		Set<Integer> lockedProcesses = new HashSet<>();
		// A single 8 KB buffer is reused for every type and name query, and each query overwrites
		// it before it is read.
		Memory oiMemory = new Memory(0x2000); // Allocate some memory for the
												// returned data

		NtDllX.SYSTEM_HANDLE_INFORMATION info = getSystemHandleInformation();
		for (int i = 0; i < info.HandleCount; i++) {
			NtDllX.SYSTEM_HANDLE sh = info.Handles[i];
			// sh.Handle is a handle value inside the owning process, so it can't be queried here
			// until it is duplicated.
			WinNT.HANDLE remoteHandle = new WinNT.HANDLE(new Pointer(sh.Handle));

			// 1106 = PROCESS_QUERY_INFORMATION | PROCESS_DUP_HANDLE | PROCESS_VM_READ | PROCESS_CREATE_THREAD
			WinNT.HANDLE remoteProcess = Kernel32.INSTANCE.OpenProcess(1106, false,
					sh.ProcessId);

			if (remoteProcess != null) { // null when the process can't be opened (e.g. no SE_DEBUG privilege)
				String processName = Kernel32Util.QueryFullProcessImageName(remoteProcess, 0);
				WinNT.HANDLEByReference targetHandle = new WinNT.HANDLEByReference();
				// Duplicating into the current process gives a handle this process can query; an
				// NTSTATUS of 0 means success.
				int result = NtDllX.INSTANCE.NtDuplicateObject(remoteProcess, remoteHandle, Kernel32.INSTANCE.GetCurrentProcess(), targetHandle, 0, 0, 0);
				if (result == 0) {

					// 2 = ObjectTypeInformation
					result = NtDllX.INSTANCE.NtQueryObject(targetHandle.getValue(), 2, oiMemory,
							(int) oiMemory.size(), null);

					if (result == 0) {
						NtDllX.OBJECT_TYPE_INFORMATION oti = Structure.newInstance(NtDllX.OBJECT_TYPE_INFORMATION.class, oiMemory);
						oti.read();

						String typeName = oti.Name.Buffer.getWideString(0);
						if (("Directory".equals(typeName) || "File".equals(typeName))) {

							int fileType = Kernel32.INSTANCE.GetFileType(targetHandle.getValue());
							// 3 = FILE_TYPE_PIPE, skipped
							if (fileType != 3) {
								// 1 = ObjectNameInformation
								result = NtDllX.INSTANCE.NtQueryObject(targetHandle.getValue(),
										1, oiMemory, (int) oiMemory.size(), null);

								NtDllX.OBJECT_NAME_INFORMATION oni = Structure.newInstance(NtDllX.OBJECT_NAME_INFORMATION.class, oiMemory);
								oni.read();
								// The name query's result is checked only after the buffer has
								// been read, so a failed query's contents are read but never
								// matched.
								if (result == 0 && oni.Name.Buffer != null) {
									String path = oni.Name.Buffer.getWideString(0L);
									folders.forEach(f -> {
										// A plain case-sensitive substring test; object names come
										// back in NT device form, so a string that includes a
										// drive letter can match only the image path.
										if (processName.contains(f) || path.contains(f)) {
											// Explorer holding a folder open is never reported, so
											// it is not killed; the path comparison is
											// case-sensitive.
											if(!processName.contains("C:\\Windows\\explorer.exe")) {
												String msg = String.format("Locking PID: %s [%s] : %s : %s", sh.ProcessId, processName, typeName, path);
												logger.info(msg);
												lockedProcesses.add(sh.ProcessId);
											}

										}
									});
								}
							}
						}
					}
				}
				// The duplicated handle is closed for each process that could be opened, and the
				// process handle is closed right after this block.
				Kernel32.INSTANCE.CloseHandle(targetHandle.getValue());

			}
			Kernel32.INSTANCE.CloseHandle(remoteProcess);
		}
		return lockedProcesses;
	}

	public static void main(String[] args) {

		Set<String> folders = new HashSet<String>();
		folders.add("280044");

		System.out.println(detectFileLockProcessId(folders));
	}

}
