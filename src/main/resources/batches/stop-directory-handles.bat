@echo off
rem Closes the handles that processes hold inside the folder given as the first argument, so it can be renamed or deleted.
if "%~1"=="" exit /b 1
for /f "tokens=3,6 delims=: " %%a in ('"%~dp0handle.exe" -accepteula -nobanner "%~1"') do "%~dp0handle.exe" -accepteula -nobanner -c %%b -p %%a -y
exit /b 0
