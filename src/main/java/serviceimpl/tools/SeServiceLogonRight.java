/*
 * Grants the Windows "log on as a service" right (SeServiceLogonRight) to a named account by
 * running a PowerShell script that compiles embedded C# and calls the local security authority
 * API. setSeServiceLogonRight escapes the user name, splices it into the fixed script text, runs
 * the script in a fresh PowerShell session and logs what the script printed. Calls share nothing
 * but the constant script and the logger. Java exceptions at every stage are logged and swallowed,
 * so the caller gets no return value or exception to tell success from failure.
 */
package serviceimpl.tools;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellResponse;

import java.io.BufferedReader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, and its single static method is the only entry point, so it is used
 * without construction.
 */
public class SeServiceLogonRight {
    private static final Logger logger = LoggerFactory.getLogger(SeServiceLogonRight.class);

    /**
     * PowerShell script template. The single-quoted here-string between @' and '@ goes to Add-Type
     * as C# source, so PowerShell does not expand the $ signs or quotes inside it. The final line
     * calls LsaWrapperCaller.AddPrivileges with the account and the right name. The wrapper opens
     * a policy handle on the local system, since the system name is null, and resolves the account
     * to a SID with LsaLookupNames2. It copies that SID out before freeing the lookup buffers,
     * then calls LsaAddAccountRights. Dispose closes the handle when the using block ends.
     * Access-denied and low-memory statuses become matching .NET exceptions, and any other nonzero
     * status becomes a Win32Exception.
     */
    private static final String Content = "Add-Type @'\n" +
            "using System;\n" +
            "using System.Collections.Generic;\n" +
            "using System.Text;\n" +
            "\n" +
            "namespace LsaWrapper\n" +
            "{\n" +
            "    using System.Runtime.InteropServices;\n" +
            "    using System.Security;\n" +
            "    using System.Management;\n" +
            "    using System.Runtime.CompilerServices;\n" +
            "    using System.ComponentModel;\n" +
            "\n" +
            "    using LSA_HANDLE = IntPtr;\n" +
            "\n" +
            "    [StructLayout(LayoutKind.Sequential)]\n" +
            "    struct LSA_OBJECT_ATTRIBUTES\n" +
            "    {\n" +
            "        internal int Length;\n" +
            "        internal IntPtr RootDirectory;\n" +
            "        internal IntPtr ObjectName;\n" +
            "        internal int Attributes;\n" +
            "        internal IntPtr SecurityDescriptor;\n" +
            "        internal IntPtr SecurityQualityOfService;\n" +
            "    }\n" +
            "    [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]\n" +
            "    struct LSA_UNICODE_STRING\n" +
            "    {\n" +
            "        internal ushort Length;\n" +
            "        internal ushort MaximumLength;\n" +
            "        [MarshalAs(UnmanagedType.LPWStr)]\n" +
            "        internal string Buffer;\n" +
            "    }\n" +
            "    sealed class Win32Sec\n" +
            "    {\n" +
            "        [DllImport(\"advapi32\", CharSet = CharSet.Unicode, SetLastError = true),\n" +
            "        SuppressUnmanagedCodeSecurityAttribute]\n" +
            "        internal static extern uint LsaOpenPolicy(\n" +
            "        LSA_UNICODE_STRING[] SystemName,\n" +
            "        ref LSA_OBJECT_ATTRIBUTES ObjectAttributes,\n" +
            "        int AccessMask,\n" +
            "        out IntPtr PolicyHandle\n" +
            "        );\n" +
            "\n" +
            "        [DllImport(\"advapi32\", CharSet = CharSet.Unicode, SetLastError = true),\n" +
            "        SuppressUnmanagedCodeSecurityAttribute]\n" +
            "        internal static extern uint LsaAddAccountRights(\n" +
            "        LSA_HANDLE PolicyHandle,\n" +
            "        IntPtr pSID,\n" +
            "        LSA_UNICODE_STRING[] UserRights,\n" +
            "        int CountOfRights\n" +
            "        );\n" +
            "\n" +
            "        [DllImport(\"advapi32\", CharSet = CharSet.Unicode, SetLastError = true),\n" +
            "        SuppressUnmanagedCodeSecurityAttribute]\n" +
            "        internal static extern int LsaLookupNames2(\n" +
            "        LSA_HANDLE PolicyHandle,\n" +
            "        uint Flags,\n" +
            "        uint Count,\n" +
            "        LSA_UNICODE_STRING[] Names,\n" +
            "        ref IntPtr ReferencedDomains,\n" +
            "        ref IntPtr Sids\n" +
            "        );\n" +
            "\n" +
            "        [DllImport(\"advapi32\")]\n" +
            "        internal static extern int LsaNtStatusToWinError(int NTSTATUS);\n" +
            "\n" +
            "        [DllImport(\"advapi32\")]\n" +
            "        internal static extern int LsaClose(IntPtr PolicyHandle);\n" +
            "\n" +
            "        [DllImport(\"advapi32\")]\n" +
            "        internal static extern int LsaFreeMemory(IntPtr Buffer);\n" +
            "\n" +
            "    }\n" +
            "    /// <summary>\n" +
            "    /// This class is used to grant \"Log on as a service\", \"Log on as a batchjob\", \"Log on localy\" etc.\n" +
            "    /// to a user.\n" +
            "    /// </summary>\n" +
            "    public sealed class LsaWrapper : IDisposable\n" +
            "    {\n" +
            "        [StructLayout(LayoutKind.Sequential)]\n" +
            "        struct LSA_TRUST_INFORMATION\n" +
            "        {\n" +
            "            internal LSA_UNICODE_STRING Name;\n" +
            "            internal IntPtr Sid;\n" +
            "        }\n" +
            "        [StructLayout(LayoutKind.Sequential)]\n" +
            "        struct LSA_TRANSLATED_SID2\n" +
            "        {\n" +
            "            internal SidNameUse Use;\n" +
            "            internal IntPtr Sid;\n" +
            "            internal int DomainIndex;\n" +
            "            uint Flags;\n" +
            "        }\n" +
            "\n" +
            "        [StructLayout(LayoutKind.Sequential)]\n" +
            "        struct LSA_REFERENCED_DOMAIN_LIST\n" +
            "        {\n" +
            "            internal uint Entries;\n" +
            "            internal LSA_TRUST_INFORMATION Domains;\n" +
            "        }\n" +
            "\n" +
            "        enum SidNameUse : int\n" +
            "        {\n" +
            "            User = 1,\n" +
            "            Group = 2,\n" +
            "            Domain = 3,\n" +
            "            Alias = 4,\n" +
            "            KnownGroup = 5,\n" +
            "            DeletedAccount = 6,\n" +
            "            Invalid = 7,\n" +
            "            Unknown = 8,\n" +
            "            Computer = 9\n" +
            "        }\n" +
            "\n" +
            "        enum Access : int\n" +
            "        {\n" +
            "            POLICY_READ = 0x20006,\n" +
            "            POLICY_ALL_ACCESS = 0x00F0FFF,\n" +
            "            POLICY_EXECUTE = 0X20801,\n" +
            "            POLICY_WRITE = 0X207F8\n" +
            "        }\n" +
            "        const uint STATUS_ACCESS_DENIED = 0xc0000022;\n" +
            "        const uint STATUS_INSUFFICIENT_RESOURCES = 0xc000009a;\n" +
            "        const uint STATUS_NO_MEMORY = 0xc0000017;\n" +
            "\n" +
            "        IntPtr lsaHandle;\n" +
            "\n" +
            "        public LsaWrapper()\n" +
            "            : this(null)\n" +
            "        { }\n" +
            "        // // local system if systemName is null\n" +
            "        public LsaWrapper(string systemName)\n" +
            "        {\n" +
            "            LSA_OBJECT_ATTRIBUTES lsaAttr;\n" +
            "            lsaAttr.RootDirectory = IntPtr.Zero;\n" +
            "            lsaAttr.ObjectName = IntPtr.Zero;\n" +
            "            lsaAttr.Attributes = 0;\n" +
            "            lsaAttr.SecurityDescriptor = IntPtr.Zero;\n" +
            "            lsaAttr.SecurityQualityOfService = IntPtr.Zero;\n" +
            "            lsaAttr.Length = Marshal.SizeOf(typeof(LSA_OBJECT_ATTRIBUTES));\n" +
            "            lsaHandle = IntPtr.Zero;\n" +
            "            LSA_UNICODE_STRING[] system = null;\n" +
            "            if (systemName != null)\n" +
            "            {\n" +
            "                system = new LSA_UNICODE_STRING[1];\n" +
            "                system[0] = InitLsaString(systemName);\n" +
            "            }\n" +
            "\n" +
            "            uint ret = Win32Sec.LsaOpenPolicy(system, ref lsaAttr,\n" +
            "            (int)Access.POLICY_ALL_ACCESS, out lsaHandle);\n" +
            "            if (ret == 0)\n" +
            "                return;\n" +
            "            if (ret == STATUS_ACCESS_DENIED)\n" +
            "            {\n" +
            "                throw new UnauthorizedAccessException();\n" +
            "            }\n" +
            "            if ((ret == STATUS_INSUFFICIENT_RESOURCES) || (ret == STATUS_NO_MEMORY))\n" +
            "            {\n" +
            "                throw new OutOfMemoryException();\n" +
            "            }\n" +
            "            throw new Win32Exception(Win32Sec.LsaNtStatusToWinError((int)ret));\n" +
            "        }\n" +
            "\n" +
            "        public void AddPrivileges(string account, string privilege)\n" +
            "        {\n" +
            "            IntPtr pSid = GetSIDInformation(account);\n" +
            "            LSA_UNICODE_STRING[] privileges = new LSA_UNICODE_STRING[1];\n" +
            "            privileges[0] = InitLsaString(privilege);\n" +
            "            uint ret = Win32Sec.LsaAddAccountRights(lsaHandle, pSid, privileges, 1);\n" +
            "            Marshal.FreeHGlobal(pSid);\n" +
            "            if (ret == 0)\n" +
            "                return;\n" +
            "            if (ret == STATUS_ACCESS_DENIED)\n" +
            "            {\n" +
            "                throw new UnauthorizedAccessException();\n" +
            "            }\n" +
            "            if ((ret == STATUS_INSUFFICIENT_RESOURCES) || (ret == STATUS_NO_MEMORY))\n" +
            "            {\n" +
            "                throw new OutOfMemoryException();\n" +
            "            }\n" +
            "            throw new Win32Exception(Win32Sec.LsaNtStatusToWinError((int)ret));\n" +
            "        }\n" +
            "\n" +
            "        public void Dispose()\n" +
            "        {\n" +
            "            if (lsaHandle != IntPtr.Zero)\n" +
            "            {\n" +
            "                Win32Sec.LsaClose(lsaHandle);\n" +
            "                lsaHandle = IntPtr.Zero;\n" +
            "            }\n" +
            "            GC.SuppressFinalize(this);\n" +
            "        }\n" +
            "        ~LsaWrapper()\n" +
            "        {\n" +
            "            Dispose();\n" +
            "        }\n" +
            "        // helper functions\n" +
            "\n" +
            "        IntPtr GetSIDInformation(string account)\n" +
            "        {\n" +
            "            LSA_UNICODE_STRING[] names = new LSA_UNICODE_STRING[1];\n" +
            "            LSA_TRANSLATED_SID2 lts;\n" +
            "            IntPtr tsids = IntPtr.Zero;\n" +
            "            IntPtr tdom = IntPtr.Zero;\n" +
            "            names[0] = InitLsaString(account);\n" +
            "            lts.Sid = IntPtr.Zero;\n" +
            "            Console.WriteLine(\"String account: {0}\", names[0].Length);\n" +
            "            int ret = Win32Sec.LsaLookupNames2(lsaHandle, 0, 1, names, ref tdom, ref tsids);\n" +
            "            if (ret != 0)\n" +
            "                throw new Win32Exception(Win32Sec.LsaNtStatusToWinError(ret));\n" +
            "            lts = (LSA_TRANSLATED_SID2)Marshal.PtrToStructure(tsids,\n" +
            "            typeof(LSA_TRANSLATED_SID2));\n" +
            "            // the SID lies in tsids, so it is copied before that buffer is freed\n" +
            "            byte[] sid = new byte[new System.Security.Principal.SecurityIdentifier(lts.Sid).BinaryLength];\n" +
            "            Marshal.Copy(lts.Sid, sid, 0, sid.Length);\n" +
            "            Win32Sec.LsaFreeMemory(tsids);\n" +
            "            Win32Sec.LsaFreeMemory(tdom);\n" +
            "            IntPtr pSid = Marshal.AllocHGlobal(sid.Length);\n" +
            "            Marshal.Copy(sid, 0, pSid, sid.Length);\n" +
            "            return pSid;\n" +
            "        }\n" +
            "\n" +
            "        static LSA_UNICODE_STRING InitLsaString(string s)\n" +
            "        {\n" +
            "            // Unicode strings max. 32KB\n" +
            "            if (s.Length > 0x7ffe)\n" +
            "                throw new ArgumentException(\"String too long\");\n" +
            "            LSA_UNICODE_STRING lus = new LSA_UNICODE_STRING();\n" +
            "            lus.Buffer = s;\n" +
            "            lus.Length = (ushort)(s.Length * sizeof(char));\n" +
            "            lus.MaximumLength = (ushort)(lus.Length + sizeof(char));\n" +
            "            return lus;\n" +
            "        }\n" +
            "    }\n" +
            "    public class LsaWrapperCaller\n" +
            "    {\n" +
            "        public static void AddPrivileges(string account, string privilege)\n" +
            "        {\n" +
            "            using (LsaWrapper lsaWrapper = new LsaWrapper())\n" +
            "            {\n" +
            "                lsaWrapper.AddPrivileges(account, privilege);\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "}\n" +
            "'@\n" +
            "\n" +
            "[LsaWrapper.LsaWrapperCaller]::AddPrivileges(\"%USERNAME%\", \"SeServiceLogonRight\")";

    /**
     * Runs the template for one account. The name must be something LsaLookupNames2 can resolve,
     * or the script's C# throws a Win32Exception inside PowerShell rather than in Java. A null
     * user throws NullPointerException at the first replace, which the outer catch logs. Whether
     * the right was granted can only be read from the logged output, because the response is used
     * only for its output text.
     */
    public static void setSeServiceLogonRight(String user) {
        logger.info("setSeServiceLogonRight called");
        // Two catch levels: this outer one covers preparing the string, for example a null user.
        // The inner one covers opening, running and closing the session. Each logs under its own
        // message, and neither rethrows.
        try {
            // the user name goes into a double-quoted PowerShell string, so escape what PowerShell would interpret there
            String escapedUser = user.replace("`", "``").replace("$", "`$").replace("\"", "`\"")
                    .replace("\u201C", "`\u201C").replace("\u201D", "`\u201D").replace("\u201E", "`\u201E");
            // This is a plain textual replacement in Java, not shell expansion: each %USERNAME% in
            // the template, which appears once in the final call, becomes the escaped name.
            // Example: user a$b is first escaped to a`$b, so the script line reads
            // AddPrivileges("a`$b", ...) and PowerShell passes the literal a$b. Backticks are
            // doubled before the other replacements so the backticks added for $ and quotes are
            // not doubled again: x`$ becomes x``$ and then x```$.
            String content = Content.replace("%USERNAME%", escapedUser);
            // Opens a separate session for each call, so the Add-Type definition is compiled into
            // a fresh session every time. Try-with-resources closes the session even when
            // executeScript throws, and exceptions from opening or closing it land in the catch
            // below.
            try (PowerShell powerShell = PowerShell.openSession()) {
                // The script is handed over as a reader over the in-memory string built above.
                PowerShellResponse response = powerShell.executeScript(
                        new BufferedReader(
                                new StringReader(
                                        content)));
                // The script's C# writes the account name's byte length with Console.WriteLine in
                // GetSIDInformation. For alice, 5 characters at 2 bytes each, that line reads
                // String account: 10. InitLsaString rejects any name longer than 0x7ffe characters
                // with an ArgumentException before an LSA call is made.
                String commandOutput = response.getCommandOutput();
                // Logged at info level whatever it contains. A failure the script reported in its
                // output still takes this path, not the catch.
                logger.info(commandOutput);
            } catch (Exception ex) {
                // Covers failures of openSession, executeScript and the automatic close. After
                // logging, the method returns normally, exactly as after a successful run.
                logger.error("script failed:", ex);
            }
        } catch (Exception e) {
            // Reached only for exceptions thrown before the inner try, such as the
            // NullPointerException from a null user during escaping.
            logger.error("setSeServiceLogonRight", e);
        }
    }
}
