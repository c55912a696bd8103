/*
 * Draws per-period cache statistics as a 3D bar chart and writes it to a 500x300 JPEG file. Each
 * bar is a period's maximum cached element count. A line series plots the hit rate (success
 * divided by total) against a second, percent-formatted value axis. generateAnalyseGraph builds
 * both datasets through the two private helpers. Each helper walks the TreeMap in key order, so
 * the categories appear in sorted key-string order. main fills 24 sample periods and renders them.
 */
package com.eltevel.utils.cache.util;

import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;

public class CacheAnalyseGraphUtil
{
	private static final int width=500;
	private static final int high=300;
	
	/**
	 * 生成点击图
	 * @param infos 按时间段统计的缓存信息
	 * @param saveFilePath 点击图保存路径
	 * @throws Exception 缓存信息为空或写图片失败
	 */
	public static void generateAnalyseGraph(TreeMap<String,CacheExcueteInfo> infos,String saveFilePath) throws Exception
	{
		// An empty map is rejected before any chart object or output file is created.
		if(infos.isEmpty())
			throw new Exception("----------");

		/*创建JFreeChart对象：ChartFactory.createBarChart3D*/
		JFreeChart chart = ChartFactory.createBarChart3D("Cache使用统计图", // 标题

		"时间段", // categoryAxisLabel （category轴，横轴，X轴标签）

		"最大访问数量", // valueAxisLabel（value轴，纵轴，Y轴的标签）

		getMaxChachedElement(infos), // ---数据集

		PlotOrientation.VERTICAL, // plot

		true, // legend

		true, true);

		//3D柱形图对象
		CategoryPlot plot = chart.getCategoryPlot();
		
		
		//柱形渲染
		BarRenderer3D renderer = (BarRenderer3D)plot.getRenderer();
		// Each bar gets a text label showing its value, anchored above the bar top.
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,TextAnchor.BASELINE_LEFT));
		
		plot.setRenderer(renderer);
		
		
		//横轴
		CategoryAxis domainAxis = plot.getDomainAxis();
		// Narrow margins and vertical category labels help many period keys fit into the 500-pixel
		// width.
		domainAxis.setLowerMargin(0.03);
		domainAxis.setUpperMargin(0.03);
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		
		//纵轴
		NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
		// Integer tick units suit the whole-number cached counts on the left axis.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		//命中率
		NumberAxis hitRateAxis=new NumberAxis("命中率");
		// The percent format shows a rate such as 0.95 as 95%.
		hitRateAxis.setNumberFormatOverride(NumberFormat.getPercentInstance());//使用百分号
		plot.setRangeAxis(1,hitRateAxis);//设置成第二条纵轴
		
		//通过第二个dataset,和线形渲染去重新命中率
		plot.setDataset(1, createDataser(infos));
		plot.setRenderer(1, new LineAndShapeRenderer());
		// Mapping dataset 1 to axis 1 scales the rates (0 to 1) separately, so they are not
		// flattened against the count scale.
		plot.mapDatasetToRangeAxis(1, 1);
		
		//将线形绘在柱型图的前面
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

		/*使用chart生成 JPEG格式的 图片*/
		FileOutputStream output=null;
		try{
			output = new FileOutputStream(saveFilePath);
			// A quality of 1f is the highest JPEG quality, and the image size comes from the width
			// and high constants.
			ChartUtilities.writeChartAsJPEG(output, 1f, chart,width,high);

		}finally{
			// Errors while closing are swallowed, so they never hide an exception from the write.
			try{
				output.close();
			}catch(Exception e)
			{

			}
		}
	}
	
	/**
	 * 构建命中率数据集
	 * @param infos 按时间段统计的缓存信息
	 * @return 命中率数据集
	 * @throws Exception 缓存为空
	 */
	private static CategoryDataset createDataser(TreeMap<String,CacheExcueteInfo> infos) throws Exception
	{
		if(infos.isEmpty()&&infos.equals(null))
			throw new Exception("缓存为空");
		
		Set keys=infos.keySet();//缓存时间段Key值 集合
		Iterator iterator=keys.iterator();

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();//建立数据集
		
		while(iterator.hasNext())//遍历缓存集合，生成命中率
		{
			String key=(String)iterator.next();//获取时间段Key值
			
			CacheExcueteInfo info=infos.get(key);//通过key值得到缓存信息
			// The double cast avoids integer division: success 95 and total 100 give 0.95, where
			// plain int division would give 0.
			dataset.addValue(((double)info.getSuccess())/info.getTotal(),"命中率", key);
 
		}
		 
		return dataset;
	}
	
	/**
	 * 构建数据集
	 * @param infos 按时间段统计的缓存信息
	 * @return 缓存最大数量数据集
	 * @throws Exception 缓存为空
	 */
	private static  CategoryDataset getMaxChachedElement(TreeMap<String,CacheExcueteInfo> infos) throws Exception
	{
		if(infos.isEmpty()&&infos.equals(null))
			throw new Exception("缓存为空");
		
		Set keys=infos.keySet();//缓存时间段Key值 集合
		Iterator iterator=keys.iterator();

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();//建立数据集
		
		while(iterator.hasNext())//遍历缓存集合，生成数据集
		{
			String key=(String)iterator.next();//获取时间段Key值
			
			CacheExcueteInfo info=infos.get(key);//通过key值得到缓存信息
			// Each period key becomes one bar in the single series.
			dataset.addValue(info.getMaxCachedElement(),"Cache最大数量", key);

		}
		
		return dataset;
	}
	
	public static void main(String[] args)//随便数据测试
	{
		TreeMap<String,CacheExcueteInfo> infos=new TreeMap<String,CacheExcueteInfo>();
		// Because j is incremented before use, the counts run from 45 up to 160, and hit rates
		// fall from 1.00 to 0.77.
		int j=40;
		for(int i=0;i<24;i++)//生成数据
		{
			
			CacheExcueteInfo cache=new CacheExcueteInfo();
			cache.setMaxCachedElement(j+=5);
			cache.setSuccess(100-i);
			cache.setTotal(100);
			// Keys are compared as strings, so the order is "00", "01", "010", "011", and so on,
			// not numeric order.
			infos.put("0"+i, cache);
		}
		try {
			generateAnalyseGraph(infos,"D:\\aa.jpg");//根据测试数据生成图片
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
