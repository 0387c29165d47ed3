/*
 * Keeps a static table of programs and links each one the first time find is asked for its name.
 * Shader texts live packed in NAME_DATA and are addressed through NAME_OFFSETS by each program's
 * vertexNameIndex and fragmentNameIndex. Linking compiles both stages and links them. It then asks
 * GL for the location of every named attribute and uniform and stores it in the slot given by the
 * matching index array. The table, the offsets and the name lists must all be filled before the
 * first find.
 */
package mojo;

import android.opengl.GLES20;
import android.util.Log;

public abstract class GlProgramBase
{
	public static GlProgram[] PROGRAMS;
	public static byte[] NAME_DATA;
	public static int[] NAME_OFFSETS;

	public String name;
	public int vertexNameIndex;
	public int fragmentNameIndex;
   public String[] attribNames;
   public int[] attribIndices;
   public String[] uniformNames;
   public int[] uniformIndices;
	/**
	 * Set before any GL work, so a program whose compile or link fails is not retried and keeps
	 * programId 0.
	 */
	public boolean linked;
	
	/**
	 * Linear search by name that returns null when nothing matches. A program that has a nonzero
	 * programId but is not yet marked linked skips compilation and location lookup.
	 */
	public static GlProgram find(final String name)
   {
      for (int i = 0; i < PROGRAMS.length; i++)
      {
         final GlProgram p = PROGRAMS[i];
         if (!Platform.objectsEqual(name, p.name))
            continue;

         if (!p.linked)
         {
       		p.linked = true;

	         int pid = 0;
	         if (p.programId == 0)
	         {
	            // each offset entry packs the start (low 16 bits) and the length (high bits)
	            final String vn = new String(NAME_DATA, NAME_OFFSETS[p.vertexNameIndex] & 0xffff, NAME_OFFSETS[p.vertexNameIndex] >> 16);
	            // Example: entry 0x00200010 gives start 16 and length 32. The slice is decoded
	            // with the platform default charset and passed as shader source.
	            final String fn = new String(NAME_DATA, NAME_OFFSETS[p.fragmentNameIndex] & 0xffff, NAME_OFFSETS[p.fragmentNameIndex] >> 16);

	            final int vs = GlProgram.compileShader(GLES20.GL_VERTEX_SHADER, vn);
	            if (vs != 0)
	            {
	               final int fs = GlProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, fn);
	               if (fs == 0)
	               {
	                  GLES20.glDeleteShader(vs);
	               }
	               else
	               {
	                  pid = GLES20.glCreateProgram();
	                  if (pid == 0)
	                  {
	                     GLES20.glDeleteShader(vs);
	                     GLES20.glDeleteShader(fs);
	                  }
	                  else
	                  {
	                     GLES20.glAttachShader(pid, vs);
	                     GLES20.glAttachShader(pid, fs);
	                     GLES20.glLinkProgram(pid);
	
	                     final int[] status = GlRenderer.tmpNames;
	                     GLES20.glGetProgramiv(pid, GLES20.GL_LINK_STATUS, status, 0);
	                     // On success both shaders are deleted at once; GL keeps attached shaders
	                     // alive with the program, so only pid is kept.
	                     if (0 != status[0])
	                     {
	                        GLES20.glDeleteShader(vs);
	                        GLES20.glDeleteShader(fs);
	                     }
	                     else
	                     {
	                        Log.i("Pinewood", "Error linking program:\n" + GLES20.glGetProgramInfoLog(pid));
	                        GLES20.glDeleteProgram(pid);
	                        GLES20.glDeleteShader(vs);
	                        GLES20.glDeleteShader(fs);
	                        pid = 0;
	                     }
	                  }
	               }
	            }
	            p.programId = pid;
	
	            // Both tables are reset to -1 first, so a slot the program does not name stays -1
	            // and the setters skip it. One bound serves both because each array has 16
	            // entries.
	            for (int j = 0; j < p.uniformLocations.length; j++)
	               p.uniformLocations[j] = p.attribLocations[j] = -1;
	
	            for (int j = 0; j < p.attribNames.length; j++)
	            {
	               final String an = p.attribNames[j];
	               // The low byte of attribIndices[j] picks the slot; if two names share a slot,
	               // the later lookup wins.
	               p.attribLocations[p.attribIndices[j] & 0xff] = GLES20.glGetAttribLocation(p.programId, an);
	            }
	
	            for (int j = 0; j < p.uniformNames.length; j++)
	            {
	               final String an = p.uniformNames[j];
	               p.uniformLocations[p.uniformIndices[j] & 0xff] = GLES20.glGetUniformLocation(p.programId, an);
	            }
         	}

            return p;
         }

         return p;
      }
      return null;
   }
}
