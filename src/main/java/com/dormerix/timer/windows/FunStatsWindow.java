package com.dormerix.timer.windows;

import com.dormerix.timer.StageProvider;
import com.dormerix.timer.state.EventState;
import com.dormerix.timer.state.TimingTableBuilder;
import com.dormerix.timing_core.lib.FunStats;
import com.dormerix.timing_core.lib.Table;
import com.dormerix.timing_core.lib.TimingData;
import com.dormerix.timing_core.lib.TimingTable;
import com.dormerix.timing_core.lib.TimingTableConfig;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class FunStatsWindow
{
    final TimingTableConfig config = new TimingTableConfig();
    final EventState eventState;
    final BorderPane root;
    final TreeTableView<Node> treeTableView;
    
    /**
     * Displays the fun stats of the event as a tree of categories and stats,
     * optionally split by day.
     */
    public FunStatsWindow(EventState eventState)
    {
        // Initialize basic window
        this.eventState = eventState;
        Stage stage = StageProvider.createStage();
        root = new BorderPane();
        // The starting size matters only briefly, because the window is maximised straight after.
        Scene scene = new Scene(root, 860, 480);
        stage.setTitle("Sideways Data - Fun Stats - " + eventState.event.toString());
        stage.setScene(scene);
        stage.show();
        
        // Center on screen
        Platform.runLater(() -> stage.centerOnScreen());
        stage.setMaximized(true);
        
        // An empty sort list. Fun stats are built from this config, with pre-requisites turned on.
        config.sorts = new ArrayList<>(0);
        config.setupPreReqsForFunStats = true;
        
        // Add checkbox for splitting by days
        CheckBox splitByDayCheckbox = new CheckBox("Split by Day");
        splitByDayCheckbox.setSelected(false);
        
        splitByDayCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Each toggle rebuilds all timing data and the table from the event state, not just
            // the view.
            rebuildStats(newValue);
        });
        
        HBox topControls = new HBox(10, splitByDayCheckbox);
        
        topControls.setStyle("-fx-padding: 10;");
        root.setTop(topControls);
        
        // Create tree table view
        treeTableView = new TreeTableView<>();
        treeTableView.setShowRoot(false); // Don't show the root node
        
        // Create columns
        TreeTableColumn<Node, String> statColumn = new TreeTableColumn<>("Stat");
        statColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getValue().label));
        statColumn.setPrefWidth(300);
        
        TreeTableColumn<Node, String> valueColumn = new TreeTableColumn<>("Value");
        valueColumn.setCellValueFactory(param -> new SimpleStringProperty(param.getValue().getValue().value));
        valueColumn.setPrefWidth(300);
        
        treeTableView.getColumns().addAll(statColumn, valueColumn);
        
        // Add tree table to center
        root.setCenter(treeTableView);
        
        // Build and populate the data
        rebuildStats(false);
    }
    
    private void rebuildStats(boolean scoreByDay)
    {
        config.shouldScoreByDay = scoreByDay;
        
        // Build the timing data
        TimingData data = TimingTableBuilder.buildData(eventState);
        
        // Build the timing table with configuration
        TimingTable timingTable = TimingTableBuilder.build(config, data);
        
        // Create root node (hidden)
        TreeItem<Node> rootItem = new TreeItem<>(new Node("", ""));
        rootItem.setExpanded(true);
        
        // Day nodes are used only when splitting by day gives more than one table. Otherwise the
        // first table is used, and an empty table list would throw.
        if (scoreByDay && timingTable.tables.size() > 1)
        {
            // For multi-day events, add day nodes
            for (Table dayTable : timingTable.tables)
            {
                // Get the day title from the table
                String dayTitle = dayTable.titles.isEmpty() ? "Unknown Day" : dayTable.titles.get(0);
                
                // Create stats for this day
                FunStats dayStats = new FunStats(dayTable, data);
                
                // Create day node
                TreeItem<Node> dayNode = new TreeItem<>(new Node(dayTitle, ""));
                dayNode.setExpanded(true);
                
                // Add stats under this day
                dayStats.stats.forEach(stats -> {
                    TreeItem<Node> statsNode = new TreeItem<>(new Node(stats.heading, ""));
                    
                    // Add stats as children
                    stats.stats.forEach(stat -> {
                        TreeItem<Node> statNode = new TreeItem<>(new Node(stat.label, stat.stringValue));
                        statsNode.getChildren().add(statNode);
                    });
                    
                    statsNode.setExpanded(true);
                    dayNode.getChildren().add(statsNode);
                });
                
                rootItem.getChildren().add(dayNode);
            }
        }
        else
        {
            // For single-day events or when not splitting by day, just show the overall stats
            FunStats funStats = new FunStats(timingTable.tables.get(0), data);
            
            // Add stats directly under root
            funStats.stats.forEach(stats -> {
                TreeItem<Node> statsNode = new TreeItem<>(new Node(stats.heading, ""));
                
                // Add stats as children
                stats.stats.forEach(stat -> {
                    TreeItem<Node> statNode = new TreeItem<>(new Node(stat.label, stat.stringValue));
                    statsNode.getChildren().add(statNode);
                });
                
                statsNode.setExpanded(true);
                rootItem.getChildren().add(statsNode);
            });
        }
        
        treeTableView.setRoot(rootItem);
    }
    
    /**
     * One row of the tree: a label and a value. Category and day rows have an empty value.
     */
    static class Node
    {
        String label;
        String value;

        Node(String label, String value)
        {
            this.label = label;
            this.value = value;
        }
    }
}
