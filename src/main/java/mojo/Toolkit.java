/*
 * Hosts OpenGL ES rendering on Android: owns the EGL display, context and window surface and
 * drives frames from a Choreographer on the game loop thread. gameloopStart raises thread priority
 * and runs startDeferred to build EGL, shaders, shared buffers, settings and platform state; it
 * then prepares a Looper. gameloopRun posts the first frame callback and loops until doFrame
 * quits. Each doFrame renders, optionally sets a presentation time to hold a fixed pace, swaps and
 * reposts itself. Pausing drops only the window surface, and size changes rebuild it.
 */
package mojo;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.opengl.EGL14;
import android.opengl.EGL15;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.EGLSync;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import looper.LooperHandler;

import mojo.audio.SoundSystem;

import net.brinevio.flt.MainActivity;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

import security.InstallInfo;

import ui.DialogTask;

@Keep
@KeepClassMembers
public final class Toolkit extends GameToolkit implements Choreographer.FrameCallback
{
	/**
	 * Renderable-type bit for OpenGL ES 3, so the chosen config supports the ES 3 context created
	 * in createEGL.
	 */
	private static final int EGL_OPENGL_ES3_BIT = 0x40;
	
	private static final int MSG_TRANSITION = 1;
	
	private static final long ONE_MS_IN_NS = 1000000L;
	private static final long ONE_S_IN_NS = 1000000000L;
	
	/**
	 * Holds only the terminator, as the attribute list of the fence sync in doFrame.
	 */
	private static final long[] EMPTY_ATTRIB_LIST =
	{
		EGL14.EGL_NONE
	};
	
	private static final boolean DEBUG_PACING = false;
	
	private Choreographer choreographer;
	
	private EGLConfig eglConfig;
	private GameSurfaceView drawableCanvas;
	
	private EGLContext eglContext;
	private EGLDisplay eglDisplay;
	private EGLSurface eglSurface;
	
	private int eglVersion;
	/**
	 * Packed as width << 16 | height when the surface is created (1920x1080 gives 0x07800438), and
	 * 0 while there is none; configureSurface compares it to spot size changes.
	 */
	private int eglSurfaceSize;
	
	private Display display;
	private long displayPresentationDeadline;
	
	private long vsyncPresentationTime;
	
	private Handler looperHandler;
	
	/**
	 * Asks for one window-capable, ES 3 renderable config with at least five red bits and takes
	 * the first match; with no match configs[0] stays null.
	 */
	private EGLConfig chooseEGLConfig()
	{
		int[] attribs = new int[]
		{
			EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
			EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT,
			EGL14.EGL_RED_SIZE, 5,
			EGL14.EGL_NONE
		};
		
		int[] numConfigs = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		
		EGL14.eglChooseConfig(this.eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0);
		
		return configs[0];
	}
	
	private void createEGL()
	{
		this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		
		int[] version = new int[2];
		EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1);
		// Packed as major << 8 | minor, so EGL 1.5 becomes 0x0105, the threshold doFrame checks
		// before using fences.
		this.eglVersion = version[0] << 8 | version[1];
		
		this.eglConfig = chooseEGLConfig();
		
		int[] attribs = new int[]
		{
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
			EGL14.EGL_NONE
		};
		
		this.eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfig, EGL14.EGL_NO_CONTEXT, attribs, 0);
		resumeEGL();
	}
	
	/**
	 * Makes an ES 2 context sharing objects with the main context and binds it to the calling
	 * thread with no surface.
	 */
	private EGLContext createSharedContext()
	{
		int[] attribs = new int[]
		{
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};
		
		EGLContext eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfig, this.eglContext, attribs, 0);
		EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext);
		
		return eglContext;
	}
	
	private void destroyEGL()
	{
		// The context is unbound before it and the surface are destroyed and the display
		// terminated.
		EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
		
		if (this.eglSurface != null)
		{
			EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
		}
		
		EGL14.eglTerminate(this.eglDisplay);
		
		surfaceWidth = 0;
		
		this.eglSurface = null;
		this.eglContext = null;
		this.eglDisplay = null;
	}
	
	private void pauseEGL()
	{
		EGLSurface eglSurface = this.eglSurface;
		
		if (eglSurface == null)
		{
			return;
		}
		
		// Zero matches no real size, so a later configureSurface recreates the surface; the
		// context is kept for resumeEGL.
		this.eglSurfaceSize = 0;
		
		EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(this.eglDisplay, eglSurface);
		
		this.eglSurface = null;
	}
	
	private void resetViewport()
	{
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
	}
	
	private void resumeEGL()
	{
		SurfaceHolder surfaceHolder = this.drawableCanvas.getHolder();
		EGLSurface eglSurface = this.eglSurface;
		
		if (eglSurface != null)
		{
			return;
		}
		
		EGLDisplay eglDisplay = this.eglDisplay;
		EGLConfig eglConfig = this.eglConfig;
		
		this.eglSurfaceSize = surfaceWidth << 0x10 | surfaceHeight;
		
		int[] attribs = new int[]
		{
			EGL14.EGL_NONE
		};
		
		eglSurface = this.eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, attribs, 0);
		
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, this.eglContext);
		
		resetViewport();
	}
	
	/**
	 * Runs on the game loop thread from gameloopStart; EGL is created first because the
	 * glGetString and GL state calls below need a current context.
	 */
	private void startDeferred()
	{
		createEGL();
		
		displayAdapter = GLES20.glGetString(GLES20.GL_RENDERER);
		
		configureSurface();
		configurePacing();
		
		GlRenderer.label = GLES20.glGetString(GLES20.GL_RENDERER);
		InstallInfo.mode = 2;
		
		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glEnable(GLES20.GL_BLEND);
		GlRenderer.setBlendPreset(3);
		
		com.android.billingclient.api.y_2.d = 4;
		
		AssetFile shaderFile = Assets.findFile("res/shaders");
		FileInputStream input = null;
		FileOutputStream output = null;
		
		// Unpack the packed shader sources and the program table once
		if (GlProgramBase.PROGRAMS == null)
		{
			// First pass: after the count, each source is an unsigned short length plus its bytes.
			// NAME_OFFSETS packs length << 16 | start offset, so lengths 300 and 500 give 300 <<
			// 16 | 0 and 500 << 16 | 300. The running offset must stay below 65536 to fit the low
			// half.
			ByteReader reader = Platform.openAsset(shaderFile);
			int sourceCount = reader.readCount();
			GlProgramBase.NAME_OFFSETS = new int[sourceCount];
			int totalSize = 0;
			
			for (int index = 0; index < sourceCount; index++)
			{
				int size = reader.readUnsignedShort();
				GlProgramBase.NAME_OFFSETS[index] = size << 16 | totalSize;
				totalSize += size;
				reader.skip(size);
			}
			
			// Rewinds to just past the count, which this position takes to be two bytes, for a
			// second pass that copies each source into NAME_DATA.
			reader.pos = 2;
			GlProgramBase.NAME_DATA = new byte[totalSize];
			int offset = 0;
			
			for (int index = 0; index < sourceCount; index++)
			{
				int size = reader.readUnsignedShort();
				System.arraycopy(reader.data, reader.pos, GlProgramBase.NAME_DATA, offset, size);
				reader.pos += size;
				offset += size;
			}
			
			// After the sources come a program count and programCount * 2 + 2 bytes that are
			// skipped unread, followed by the program records.
			int programCount = reader.readShort();
			GlProgramBase.PROGRAMS = new GlProgram[programCount];
			reader.skip(programCount * 2 + 2);
			
			for (int index = 0; index < programCount; index++)
			{
				GlProgram program = new GlProgram();
				program.name = reader.readAsciiString();
				program.vertexNameIndex = reader.readShort();
				program.fragmentNameIndex = reader.readShort();
				
				int attributeCount = reader.readShort();
				program.attribNames = new String[attributeCount];
				program.attribIndices = new int[attributeCount];
				
				for (int entry = 0; entry < attributeCount; entry++)
				{
					String name = reader.readAsciiString();
					// Each attribute and uniform name is followed by two bytes joined high byte
					// first into its index.
					int high = reader.readByte();
					int low = reader.readByte();
					program.attribNames[entry] = name;
					program.attribIndices[entry] = high << 8 | low;
				}
				
				int uniformCount = reader.readShort();
				program.uniformNames = new String[uniformCount];
				program.uniformIndices = new int[uniformCount];
				
				for (int entry = 0; entry < uniformCount; entry++)
				{
					String name = reader.readAsciiString();
					int high = reader.readByte();
					int low = reader.readByte();
					program.uniformNames[entry] = name;
					program.uniformIndices[entry] = high << 8 | low;
				}
				
				GlProgramBase.PROGRAMS[index] = program;
			}
			
			// The asset bytes are dropped once NAME_DATA holds its own copy of the sources.
			reader.data = null;
		}
		
		ShaderSelector material = new ShaderSelector();
		GlRenderer.currentProgram = material;
		GlProgram basicProgram = GlProgramBase.find("basic_p");
		GlProgram[] programs = material.programs;
		programs[0] = basicProgram;
		programs[1] = GlProgramBase.find("basic_pc");
		programs[2] = GlProgramBase.find("basic_pt");
		programs[3] = GlProgramBase.find("basic_pct");
		ShaderSelector.SCRATCH.set(0.0F, 0.0F, 1.0F, 0.0F);
		material.dirtyMask |= 0x400080;
		GlRenderer.pending = GlRenderer.appliedState = GlRenderer.currentProgram;
		
		// Shared unit geometry with two floats per vertex: indices 0 to 11 are unit-square
		// corners, and 12 to 43 trace the unit circle.
		GeometryData data = new GeometryData();
		data.allocate(44, 2);
		data.setPosition(0.0F, 0.0F, 0);
		data.setPosition(1.0F, 0.0F, 1);
		data.setPosition(0.0F, 1.0F, 2);
		data.setPosition(1.0F, 1.0F, 3);
		data.setPosition(0.0F, 0.0F, 4);
		data.setPosition(1.0F, 0.0F, 5);
		data.setPosition(1.0F, 1.0F, 6);
		data.setPosition(0.0F, 1.0F, 7);
		data.setPosition(0.0F, 0.0F, 8);
		data.setPosition(0.0F, 0.0F, 9);
		data.setPosition(1.0F, 0.0F, 10);
		data.setPosition(1.0F, 0.0F, 11);
		
		// Unit circle outline
		int vertex = 12;
		int step = 1;
		
		while (step < 32)
		{
			// Angle is step * 2π / 32, so step 8 gives π/2, the point (0, 1); steps 1 to 31 fill
			// indices 12 to 42.
			double angle = step * 2 * 3.1415927F / 32.0F;
			data.setPosition((float) Math.cos(angle), (float) Math.sin(angle), vertex);
			step++;
			vertex++;
		}
		
		// Index 43 repeats angle zero, (1, 0), closing the outline, so the count is 44, matching
		// the allocation.
		int vertexCount = vertex + 1;
		data.setPosition(1.0F, 0.0F, vertex);
		(Clipping.target = GlRenderer.createBuffer(vertexCount, 2, false)).uploadRegion(data, 0, 0, vertexCount);
		data.release();
		
		data.allocate(8, 8338);
		data.addQuadColored(0, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, -1);
		data.addQuadColored(4, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 0.0F, -1);
		GlRenderer.createBuffer(8, 8338, false).uploadRegion(data, 0, 0, 8);
		data.release();
		
		MainActivity activity = Platform.activity;
		String packageName = activity.getPackageName();
		PackageManager packageManager = activity.getPackageManager();
		
		try
		{
			// Flag 64 is GET_SIGNATURES; an exception skips the rest of the block and is ignored.
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 64);
			Platform.firstInstallTime = packageInfo.firstInstallTime;
			String sourceDir = packageManager.getApplicationInfo(packageName, 0).sourceDir;
			InstallInfo.collect(activity, packageManager, packageInfo);
		}
		catch (Exception e)
		{
		}
		
		// File format: a short count, then UTF key and value pairs. A missing or short file leaves
		// whatever pairs were read, possibly none.
		HashMap settings = Platform.settings = new HashMap<>();
		
		try
		{
			input = activity.openFileInput("settings");
			DataInputStream dataInput = new DataInputStream(input);
			short count = dataInput.readShort();
			
			for (int index = 0; index < count; index++)
			{
				settings.put(dataInput.readUTF(), dataInput.readUTF());
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		
		// A missing device id is generated once and the whole map is rewritten. If that write
		// fails, the id lasts only this run and a new one is made at the next start.
		String deviceId = (String) Platform.settings.get("net.brinevio.udid");
		
		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			Platform.settings.put("net.brinevio.udid", deviceId);
			HashMap map = Platform.settings;
			
			try
			{
				output = activity.openFileOutput("settings", 0);
				DataOutputStream dataOutput = new DataOutputStream(output);
				dataOutput.writeShort(map.size());
				
				for (String key : (Set<String>) map.keySet())
				{
					String value = (String) map.get(key);
					dataOutput.writeUTF(key);
					dataOutput.writeUTF(value);
				}
				
				dataOutput.flush();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		// Without an install time from the package, the settings file's modification time is used;
		// when the id was new, that is the write just above.
		if (Platform.firstInstallTime == 0L)
		{
			File settingsFile = activity.getFileStreamPath("settings");
			
			if (settingsFile.exists())
			{
				Platform.firstInstallTime = settingsFile.lastModified();
			}
		}
		
		Platform.deviceId = deviceId;
		Platform.deviceModel = Build.MODEL;
		
		// A signature hash other than the expected value finishes the activity. Otherwise, unless
		// exempt, an installer that is null or starts with neither com.android nor com.google gets
		// a non-cancelable alert, passed to the UI thread because this runs on the game loop
		// thread.
		if (!"719ed6613f886cd052eb298dac3d80be".equals(InstallInfo.signatureHash))
		{
			activity.finish();
		}
		else if (!InstallInfo.exempt)
		{
			String installer = InstallInfo.installerPackage;
			
			if (!(installer != null && (installer.startsWith("com.android") || InstallInfo.installerPackage.startsWith("com.google"))))
			{
				NoOpClickListener clickListener = new NoOpClickListener();
				ActivityFinishListener dismissListener = new ActivityFinishListener(activity);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, 4);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("Flying Tank");
				builder.setMessage("This app requires installation from Google Play.");
				builder.setCancelable(false);
				builder.setOnDismissListener(dismissListener);
				builder.setPositiveButton("OK", clickListener);
				Platform.activity.runOnUiThread(new DialogTask(1, builder));
			}
		}
		
		// Stream 3 is STREAM_MUSIC, so the volume keys adjust the media stream.
		activity.setVolumeControlStream(3);
		
		if (packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", packageName) == 0)
		{
			Platform.connectivityManager = (ConnectivityManager) activity.getSystemService("connectivity");
		}
		
		Platform.displayFlags = 59970;
		UiModeManager uiModeManager = (UiModeManager) activity.getSystemService("uimode");
		
		// Mode type 4 is UI_MODE_TYPE_TELEVISION, which adds 8 and clears 0x2000, 0x4000 and
		// 0x8000.
		if (uiModeManager != null && uiModeManager.getCurrentModeType() == 4)
		{
			Platform.displayFlags = (Platform.displayFlags | 8) & ~0x2000 & ~0x4000 & ~0x8000;
		}
		
		if (MainActivity.isTv)
		{
			Platform.displayFlags |= 0x1000;
		}
		
		if (packageManager.hasSystemFeature("android.hardware.touchscreen"))
		{
			Platform.displayFlags |= 0x20;
		}
		
		if (Platform.configuration != null)
		{
			// Same formula as updateConfiguration: 65544 is added while any gamepad slot is in
			// use.
			Platform.flags = (GamepadInput.usedSlots != 0 ? 65544 : 0) | Platform.displayFlags | InputDeviceMonitor.lastDeviceMask;
		}
		
		ImageLoader.nativeInit();
		Platform.imageLoader = new ImageLoader();
		SoundSystem.startup();
	}
	
	/**
	 * eglGetError also clears the error, so any other pending error is consumed and reported as
	 * false.
	 */
	public boolean checkContextLost()
	{
		return EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST;
	}
	
	@Override
	public void configurePacing()
	{
		// Rounds to the nearest integer, so 59.94 Hz gives 60; both values are set before the
		// superclass pacing runs.
		displayRefreshRate = (int) Math.floor(this.display.getRefreshRate() + 0.5F);
		this.displayPresentationDeadline = this.display.getPresentationDeadlineNanos();
		
		super.configurePacing();
	}
	
	@Override
	public void configureSurface()
	{
		// After the superclass call, a packed size that differs from the current surface's
		// rebuilds it, as when 1920x1080 turns into 1080x1920.
		super.configureSurface(windowWidth, windowHeight, windowDensity);
		
		int size = surfaceWidth << 0x10 | surfaceHeight;
		
		if (this.eglSurfaceSize != size)
		{
			pauseEGL();
			resumeEGL();
		}
	}
	
	public void create(GameSurfaceView drawableCanvas)
	{
		// Must run before the loop starts, since resumeEGL reads this view's holder.
		this.drawableCanvas = drawableCanvas;
		
		super.create();
	}
	
	public void destroy()
	{
		this.gameLoop.requestDestroy();
		SoundSystem.shutdown();
	}
	
	@Override
	public void doFrame(long frameTimeNanos)
	{
		if (!this.gameLoop.isRunning())
		{
			// Quitting ends Looper.loop in gameloopRun, and no further callback is posted.
			Looper.myLooper().quit();
			return;
		}
		
		if (frameRateInterval == 1)
		{
			this.gameLoop.nextFrame(frameTimeNanos);
			EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
			this.choreographer.postFrameCallback(this);
			return;
		}
		
		int frameDuration = this.frameDuration;
		int vsyncDuration = this.vsyncDuration;
		long presentationDelay = this.displayPresentationDeadline - ONE_MS_IN_NS;
		long presentationTime = this.vsyncPresentationTime;
		
		// Skips this vsync while the last target lies more than one frame ahead, as with a 33 ms
		// frameDuration and a target 40 ms away.
		if ((presentationTime - frameTimeNanos) > frameDuration)
		{
			this.choreographer.postFrameCallback(this);
			return;
		}
		
		// The next target is one frame after the last; if that has already passed, it is one vsync
		// after this callback.
		long nextPresentationTime = presentationTime + frameDuration;
		
		if (nextPresentationTime < frameTimeNanos)
		{
			nextPresentationTime = frameTimeNanos + vsyncDuration;
		}
		
		this.gameLoop.nextFrame(nextPresentationTime);
		
		// On EGL 1.5 or newer, a fence flushes and waits for the GPU, so the time read below
		// includes rendering.
		if (this.eglVersion >= 0x0105)
		{
			EGLSync eglSync = EGL15.eglCreateSync(this.eglDisplay, EGL15.EGL_SYNC_FENCE, EMPTY_ATTRIB_LIST, 0);
			EGL15.eglClientWaitSync(this.eglDisplay, eglSync, EGL15.EGL_SYNC_FLUSH_COMMANDS_BIT, EGL15.EGL_FOREVER);
			EGL15.eglDestroySync(this.eglDisplay, eglSync);
		}
		
		long currentTimeNanos = System.nanoTime();
		long deadlineTimeNanos = nextPresentationTime;
		
		// Rendering overran the target: snap to the next vsync boundary
		if (currentTimeNanos > deadlineTimeNanos)
		{
			// Rounds the overrun up to whole vsyncs from the frame time: a 16.67 ms vsync and 20
			// ms elapsed give frame time + 33.33 ms.
			deadlineTimeNanos = frameTimeNanos + ((((currentTimeNanos - frameTimeNanos) + vsyncDuration - 1L) / vsyncDuration) * vsyncDuration);
		}
		
		// The presentation time is passed only when the deadline is further off than the display's
		// presentation deadline less 1 ms; it is recorded either way, for the next frame's pacing.
		if ((deadlineTimeNanos - currentTimeNanos) > presentationDelay)
		{
			EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, deadlineTimeNanos);
		}
		
		this.vsyncPresentationTime = deadlineTimeNanos;
		EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
		this.choreographer.postFrameCallback(this);
	}
	
	@Override
	public void gameloopPause()
	{
		pauseEGL();
	}
	
	@Override
	public void gameloopResume()
	{
		resumeEGL();
	}
	
	@Override
	public void gameloopRun()
	{
		(this.choreographer = Choreographer.getInstance()).postFrameCallback(this);
		// Blocks, running frame callbacks on this thread until doFrame quits the looper.
		Looper.loop();
	}
	
	@Override
	public void gameloopStart()
	{
		// -4 is THREAD_PRIORITY_DISPLAY; the handler is made after Looper.prepare so that it binds
		// to this thread's looper.
		android.os.Process.setThreadPriority(-4);
		startDeferred();
		Looper.prepare();
		this.looperHandler = new LooperHandler(this, Looper.myLooper());
	}
	
	@Override
	public void gameloopTransition(int mode, int config)
	{
		// Either mode 1 or config 2 posts MSG_TRANSITION to the loop thread's handler.
		if (mode == 1 || config == 2)
		{
			this.looperHandler.sendEmptyMessage(MSG_TRANSITION);
		}
	}
	
	public void handleLooperMessage(Message msg)
	{
		this.gameLoop.running();
	}
	
	public void pause()
	{
		// Waits until the loop has started before asking it to pause; paused copies whether the
		// activity awaits a result.
		this.gameLoop.waitStarted();
		GameApp.paused = MainActivity.awaitingResult;
		this.gameLoop.requestPause();
		SoundSystem.pause();
	}
	
	public void resume()
	{
		SoundSystem.resume();
		this.gameLoop.requestResume();
	}
	
	public void start()
	{
		// configurePacing, run from startDeferred, reads this display, so it is set before the
		// loop is requested.
		this.display = this.drawableCanvas.getDisplay();
		this.gameLoop.requestStart("gameloop", 5, false);
	}
	
	public void surfaceChanged(int width, int height)
	{
		// Only a changed size on a started loop notifies it; unchanged sizes and early calls are
		// dropped.
		if ((width != surfaceWidth || height != surfaceHeight) && this.gameLoop.isStarted())
		{
			this.gameLoop.screenChanged();
		}
	}
	
	@Override
	public void updateConfiguration()
	{
		// Skipped while no configuration is known; otherwise flags are rebuilt from gamepad use,
		// display flags and the last device mask.
		if (Platform.configuration != null)
		{
			Platform.flags = (GamepadInput.usedSlots != 0 ? 65544 : 0) | Platform.displayFlags | InputDeviceMonitor.lastDeviceMask;
		}
	}
}
