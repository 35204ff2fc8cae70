/*
 * Cuts one image into a grid of equal cells and draws a single cell by row and column. The grid
 * size is derived once, when the sheet is built.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// tile位图拼图
public class TileSheet
{
	// 图片
	public Image image;

	// 列数
	public int cols;

	// 行数
	public int rows;

	// tile拼图的 cell 宽度
	public int cellWidth;

	// tile拼图的 cell 高度
	public int cellHeight;

	// 初始化tile拼图
	public TileSheet(Image image, int width, int height)
	{
		try
		{
			this.cellWidth = width;
			this.cellHeight = height;
			this.image = image;

			// Integer division drops partial cells: a 100-pixel-wide image with 16-pixel cells
			// gives 6 columns. A zero cell size throws, which is caught, leaving cols and rows at
			// 0.
			this.cols = (this.image.getWidth() / this.cellWidth);
			this.rows = (this.image.getHeight() / this.cellHeight);

		}
		catch (Exception e)
		{

		}
	}

	// 画指定坐标的tile
	public void drawFrame(Graphics g, int x, int y, int row, int col)
	{
		// The source offset is column and row times the cell size: row 2, column 3 with 16×16
		// cells starts at (48, 32).
		GameCanvas.drawClippedImageAt(g, this.image, x, y, col * this.cellWidth,
				row * this.cellHeight, this.cellWidth, this.cellHeight);
	}
}
