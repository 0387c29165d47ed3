/*
 * Holds the current draw state, mostly in static fields shared by every context: texture, colour,
 * vertex and index buffers, model matrix, scale and offset. flush uploads parts of that state to
 * the current GlProgram, picked by bits in its argument: 1 for the matrix, 2 for colour, 4 for
 * texture, 0x800000 for vertex attributes and 0x1000000 for the index buffer. Setters record
 * changes in the static dirtyFlags, while the constructor and enableAttributes set the
 * per-instance dirtyMask. program must be set before enableAttributes or flush.
 */
package mojo;

import android.opengl.GLES20;

import math.Affine2;
import math.Matrix4;

public abstract class RenderContext {

	static public int dirtyFlags;

	public boolean active;

	public GlProgram program;

	public int dirtyMask;

	/**
	 * Static scratch matrices shared by all contexts: applyState writes into pendingMatrix, and
	 * flush writes its product into resultMatrix.
	 */
	static public final Matrix4 identityMatrix, pendingMatrix, scratchMatrix,
			projectionMatrix, resultMatrix, spareMatrix;

	static {
		identityMatrix = new Matrix4();
		pendingMatrix = new Matrix4();
		scratchMatrix = new Matrix4();
		projectionMatrix = new Matrix4();
		resultMatrix = new Matrix4();
		spareMatrix = new Matrix4();
	}

	static public Texture texture;

	static public int colorValue;

	static public VertexBuffer vertexBuffer, indexBuffer;

	static public int vertexOffset;

	static public Matrix4 modelMatrix;

	static public float scale, offsetX, offsetY;

	public RenderContext() {
		active = true;
		scale = 1.0F;
		// scale and modelMatrix are static, so constructing any context resets them for every
		// context.
		modelMatrix = identityMatrix;
		// Includes bits 1, 2, 4 and 0x800000, which flush handles, but not the index-buffer bit.
		dirtyMask = 0x2C00007;
	}

	public void enableAttributes() {
		int attributeIndex;
		GlProgram program = this.program;
		GLES20.glUseProgram(program.programId);
		for (int i = 0; i < program.attribNames.length; ++i) {
			// Keeps only the low eight bits of the stored index before it is used to look up a
			// location.
			attributeIndex = 0xff & program.attribIndices[i];
			GLES20.glEnableVertexAttribArray(program.attribLocations[attributeIndex]);
		}
		// The index-buffer bit is added only when indexBuffer is set, because flush dereferences
		// indexBuffer when that bit is present.
		dirtyMask |= ((indexBuffer != null) ? 0x1000000 : 0) | 0x2800007;
	}

	/**
	 * Copies the 2x3 affine into the scale, rotation and translation entries of pendingMatrix and
	 * leaves its other entries as they were; bit 1 makes the next flush upload it.
	 */
	static public void applyState(Affine2 affine) {
		dirtyFlags |= 1;
		Matrix4 pending = pendingMatrix;
		pending.m00 = affine.m00;
		pending.m01 = affine.m01;
		pending.m03 = affine.tx;
		pending.m10 = affine.m10;
		pending.m11 = affine.m11;
		pending.m13 = affine.ty;
		modelMatrix = pending;
	}

	public void flush(int flags) {
		if ((flags & 0x1000000) != 0) {
			VertexBuffer indices = indexBuffer;
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.bufferId);
		}
		if ((flags & 0x800000) != 0) {
			GlProgram program = this.program;
			VertexBuffer buffer = vertexBuffer;
			int offset = vertexOffset;
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.bufferId);
			// Each attribute type is packed in a four-bit slot of the format.
			int format = buffer.sharedFlag;
			int stride = buffer.stride;
			// Byte offset of the first vertex; for example, offset 10 with stride 20 starts at
			// byte 200.
			int position = offset * stride;
			int[] sizes = VertexBuffer.typeSizes;
			int[] components = VertexBuffer.typeComponents;
			int[] glTypes = GlProgram.attribTypes;
			int type = format >> 0 & 0xf;
			int[] locations = program.attribLocations;
			GLES20.glVertexAttribPointer(locations[0], components[type], glTypes[type], false, stride, position);
			// Slot 0 is set up unnormalized; the following slots start right after it, e.g. type 2
			// moves the pointer by 8 bytes.
			int pointer = position + sizes[type];
			// Slots 1 and 2 are passed as normalized. A location of -1 skips the call, but the
			// pointer still advances so that later slots keep their offsets.
			for (int slot = 1; slot <= 2; slot++) {
				int slotType = format >> slot * 4 & 0xf;
				int location = locations[slot];
				if (location != -1) {
					GLES20.glVertexAttribPointer(location, components[slotType], glTypes[slotType], true, stride, pointer);
				}
				pointer += sizes[slotType];
			}
			// Slots 3 to 6 stop at the first type with zero components, i.e. type 0 or 11 in
			// typeComponents.
			for (int slot = 3; slot <= 6; slot++) {
				int slotType = format >> slot * 4 & 0xf;
				int count = components[slotType];
				if (count == 0) {
					break;
				}
				int location = locations[slot];
				if (location != -1) {
					GLES20.glVertexAttribPointer(location, count, glTypes[slotType], false, stride, pointer);
				}
				pointer += sizes[slotType];
			}
		}
		if ((flags & 1) != 0) {
			// Scaled and offset model transform, multiplied by the projection.
			Matrix4 model = modelMatrix;
			// Scale applies to the first two rows and offsetX and offsetY shift their
			// translations, while the third row is copied unscaled.
			float m00 = model.m00 * scale;
			float m01 = model.m01 * scale;
			float m02 = model.m02 * scale;
			float m03 = model.m03 * scale + offsetX;
			float m10 = model.m10 * scale;
			float m11 = model.m11 * scale;
			float m12 = model.m12 * scale;
			float m13 = scale * model.m13 + offsetY;
			float m20 = model.m20;
			float m21 = model.m21;
			float m22 = model.m22;
			float m23 = model.m23;
			Matrix4 projection = projectionMatrix;
			float p00 = projection.m00;
			float p01 = projection.m01;
			float p02 = projection.m02;
			float r00 = p02 * m20 + (p01 * m10 + p00 * m00);
			float r01 = p02 * m21 + (p01 * m11 + p00 * m01);
			float r03 = p02 * m23 + (p01 * m13 + p00 * m03) + projection.m03;
			float p10 = projection.m10;
			float p11 = projection.m11;
			float p12 = projection.m12;
			float r02 = p02 * m22 + (p01 * m12 + p00 * m02);
			float r10 = p12 * m20 + (p11 * m10 + p10 * m00);
			float r11 = p12 * m21 + (p11 * m11 + p10 * m01);
			float r13 = p12 * m23 + (p11 * m13 + p10 * m03) + projection.m13;
			float p20 = projection.m20;
			float p21 = projection.m21;
			float p22 = projection.m22;
			float r12 = p12 * m22 + (p11 * m12 + p10 * m02);
			float r20 = p22 * m20 + (p21 * m10 + p20 * m00);
			float r21 = p22 * m21 + (p21 * m11 + p20 * m01);
			float r22 = p22 * m22 + (p21 * m12 + p20 * m02);
			float r23 = p22 * m23 + (p21 * m13 + p20 * m03) + projection.m23;
			float p30 = projection.m30;
			float p31 = projection.m31;
			float p32 = projection.m32;
			// The model's fourth row is never read and is treated as 0, 0, 0, 1, so row 3 of the
			// result is the projection's row 3 times the model.
			float r30 = m20 * p32 + (m10 * p31 + m00 * p30);
			float r31 = m21 * p32 + (m11 * p31 + m01 * p30);
			float r32 = m22 * p32 + (m12 * p31 + m02 * p30);
			float r33 = p32 * m23 + (p31 * m13 + p30 * m03) + projection.m33;
			Matrix4 result = resultMatrix;
			result.m00 = r00;
			result.m01 = r01;
			result.m02 = r02;
			result.m03 = r03;
			result.m10 = r10;
			result.m11 = r11;
			result.m12 = r12;
			result.m13 = r13;
			result.m20 = r20;
			result.m21 = r21;
			result.m22 = r22;
			result.m23 = r23;
			result.m30 = r30;
			result.m31 = r31;
			result.m32 = r32;
			result.m33 = r33;
			program.setUniformMatrix(0, result);
		}
		if ((flags & 2) != 0) {
			// Uniform slot 1 receives the colour and slot 2 the texture, matching slot 0 for the
			// matrix above.
			program.setUniformColor(1, colorValue);
		}
		if ((flags & 4) != 0) {
			program.bindTexture(2, texture);
		}
	}

	public void setTexture(Texture texture) {
		// Setting the same texture, compared by identity, leaves the dirty bit alone, so it is not
		// bound again.
		if (RenderContext.texture == texture) {
			return;
		}
		dirtyFlags |= 4;
		RenderContext.texture = texture;
	}

	public void setVertexBuffer(VertexBuffer buffer, int offset) {
		// The dirty bit is raised only when either the buffer or the start offset changes.
		if (vertexBuffer == buffer && vertexOffset == offset) {
			return;
		}
		dirtyFlags |= 0x800000;
		vertexBuffer = buffer;
		vertexOffset = offset;
	}
}
