@echo off
rem Registers the ActiveX libraries of this bin folder that DaletRegSrvConfig_Release.ini beside it lists.
cd /d "%~dp0"
for /f "usebackq eol=; tokens=*" %%f in ("DaletRegSrvConfig_Release.ini") do if exist "%%f" regsvr32 /s "%%f" || (echo Registering "%%f" failed. & exit /b 1)
exit /b 0
