/*
 * Stands in for advapi32.dll's LogonUserW, the sign-in service that the service reaches through
 * JNA's Advapi32 (waffle's logonUser / logonDomainUserEx). This host has no accounts to sign in to:
 * every logon is refused with ERROR_LOGON_FAILURE, the last error being kept by the kernel32
 * stand-in (libkernel32.so, found beside this library). As for kernel32, JNA on Linux refuses the
 * stdcall convention of jna-platform's Advapi32 once LogonUserW is found (IllegalArgumentException).
 */
#include <stdint.h>
#include <stddef.h>
#include <wchar.h>

#define ERROR_LOGON_FAILURE 1326

void SetLastError(uint32_t code);

int LogonUserW(const wchar_t *user, const wchar_t *domain, const wchar_t *password, uint32_t type,
		uint32_t provider, void **token) {
	(void)user; (void)domain; (void)password; (void)type; (void)provider;
	if (token)
		*token = NULL;
	SetLastError(ERROR_LOGON_FAILURE);
	return 0;
}
