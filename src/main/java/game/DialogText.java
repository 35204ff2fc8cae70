/*
 * Holds one dialog message decoded from a binary stream, plus a fixed table of chat phrases.
 * read() fills the fields in a fixed order: the name, type, description, tip, body, note, level
 * and count, then nine menu options and three choices. Each string comes from readString(), which
 * reads a length prefix and then that many UTF-8 bytes.
 */
package game;

import java.io.DataInputStream;

// 消息类
public class DialogText
{
	// 名字
	public String name;

	// 详情
	public String desc;

	// 帮助
	public String tip;

	// 内容
	public String body;

	// 备注
	public String note;

	// 菜单选项
	public String[] options;

	// 选择选项
	public String[] choices;

	// 等级
	public int level;

	// 数量
	public int count;

	// 类型
	public int type;

	// 从一个二进制流中读入消息
	public void read(DataInputStream din)
	{
		// Any read failure is caught here, so fields read before the failure keep their new values
		// and the rest keep their old ones.
		try
		{
			this.name = readString(din, 1);
			this.type = din.readByte();
			this.desc = readString(din, 1);
			this.tip = readString(din, 1);
			// Body and note use a two-byte length prefix, so they can exceed 255 bytes, unlike the
			// other strings.
			this.body = readString(din, 2);
			this.note = readString(din, 2);
			this.level = din.readByte();
			this.count = din.readByte();
			// Fresh arrays are allocated on every read, so arrays handed out earlier are not
			// overwritten.
			this.options = new String[9];
			this.choices = new String[3];
			for (int i = 0; i < 9; i++)
				this.options[i] = readString(din, 1);
			for (int i = 0; i < 3; i++)
			{
				this.choices[i] = readString(din, 1);
			}
		}
		catch (Exception err)
		{

		}
	}

	// 清空消息
	public void clear()
	{
		// Name and the numeric fields are left untouched here; only the text and array fields are
		// dropped.
		this.desc = null;
		this.tip = null;
		this.body = null;
		this.note = null;
		this.options = null;
		this.choices = null;
	}

	// 从一个二进制流中读入字符串，lengthSize 为长度前缀的字节数
	public static String readString(DataInputStream din, int lengthSize)
	{
		try
		{
			int length = 0;
			// Any lengthSize other than 1, 2 or 4 leaves length at 0 and yields an empty string
			// without consuming bytes.
			switch (lengthSize)
			{
			case 1:
				length = din.readUnsignedByte();
				break;
			case 2:
				length = din.readUnsignedShort();
				break;
			case 4:
				length = din.readInt();
			}

			// With lengthSize 1 and a prefix byte of 5, exactly five bytes are read and decoded as
			// UTF-8.
			byte[] buff = new byte[length];
			din.readFully(buff, 0, length);

			String result = new String(buff, 0, length, "UTF-8");

			buff = null;
			return result;
		}
		catch (Exception err)
		{
		}
		// Reached only when reading or decoding threw, so callers get this marker text instead of
		// an exception.
		return "error";
	}

	// 对话样本
	public static String[] phrases = { "快点啊！", "真急人！", "@", "管上！@", "放你一马！", "真寒碜！", "有两下子！", "这手狠！", "偶像啊！" };
}
